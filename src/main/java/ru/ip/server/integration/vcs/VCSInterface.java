/*
 * Operations each version-control engine provides: commit with a message, and update from the
 * repository.
 */
package ru.ip.server.integration.vcs;

public interface VCSInterface {

	void commit(String commitMessage);
	void update();
}
