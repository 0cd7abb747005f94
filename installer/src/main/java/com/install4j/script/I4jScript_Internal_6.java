/*
 * Answers a yes/no check for the installer by passing through the boolean variable
 * createDesktopLinkAction, unchanged, as an Object result.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_6 extends Script {
    private boolean eval(InstallerContext installerContext, InstallAction action) throws Exception {
        return (installerContext.getBooleanVariable("createDesktopLinkAction"));
    }

    protected Object evaluate(Object[] arguments) throws Exception {
        // Reads arguments by position, context first and then action; the primitive boolean from
        // eval is wrapped because evaluate must return an Object.
        return PrimitiveWrapper.wrap(eval((InstallerContext)arguments[0], (InstallAction)arguments[1]));
    }

    private static final long serialVersionUID = 1l;
}
