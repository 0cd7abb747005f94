// Stands in for the install4j runtime's InstallerContext: the installer variables
package com.install4j.api.context;

import java.util.Map;

public class InstallerContext {

	private final Map<String, Object> variables;

	public InstallerContext(Map<String, Object> variables) {
		this.variables = variables;
	}

	// True when the variable holds true or "true", else false
	public boolean getBooleanVariable(String variableName) {
		return Boolean.parseBoolean(String.valueOf(variables.get(variableName)));
	}
}
