/*
 * Display-bound response whose contents is a list of NewsDTO instead of maps. The no-argument
 * constructor leaves metadata and origin id null, while the other loads both through
 * CommonRecordResponse.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;

import ru.ip.server.entity.NewsDTO;
import ru.ip.server.presentation.DisplayDescription;

public class NewsFeedResponse extends CommonRecordResponse {

	List<NewsDTO> contents;
	
	public NewsFeedResponse() {
	}

	public NewsFeedResponse(DisplayDescription displayDescription) {
       super(displayDescription);
	}

	public List<NewsDTO> getContents() {
		return contents;
	}

	public void setContents(List<NewsDTO> contents) {
		this.contents = contents;
	}
}
