// Stands in for the install4j runtime's Script: the base of the installer's compiled scripts
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

public abstract class Script implements Serializable {

	protected abstract Object evaluate(Object[] arguments) throws Exception;
}
