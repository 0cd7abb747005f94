// Stands in for the install4j runtime's InstallAction: the action a condition script belongs to
package com.install4j.api.actions;

public interface InstallAction {
}
