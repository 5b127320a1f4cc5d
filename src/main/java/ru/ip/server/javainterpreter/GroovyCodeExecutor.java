/*
 * Creates a Groovy engine through the javax.script manager and pre-binds the logger under the log
 * variable name, plus every entry of the current session context's map when a context exists.
 */
package ru.ip.server.javainterpreter;

import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContext;
import ru.ip.server.security.SessionContextHolder;

public class GroovyCodeExecutor {

	private ScriptEngine scriptEngine;
	private static Log log = Log.getLogger(GroovyCodeExecutor.class);

	private void init() {
		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		scriptEngine = scriptEngineManager.getEngineByName("groovy");
		scriptEngine.put(CodeExecutorConstants.LOG, log);

		SessionContext sessionContext = SessionContextHolder.getContext();

		if (sessionContext != null) {
			setValues(sessionContext.getMap());
		}
	}
	
	/**
	 * Each entry becomes an engine variable of the same name; put replaces an existing binding, so
	 * a session key equal to the log variable name would replace the logger bound in init.
	 */
	private void setValues(Map<String, Object> enreachParams) {
		if (enreachParams != null) {
			for (Map.Entry<String, Object> enreachParam : enreachParams.entrySet()) {
				scriptEngine.put(enreachParam.getKey(), enreachParam.getValue());
			}
		}
	}

}
