package com.teltara.wmi4java;

/**
 * Interface to external scripts.
 *
 *
 */
interface ScriptExecutor {

    /**
     * Execute a script written in the language implemented by this executor.
     * @param script script to execute
     * @return the executed script result
     * @throws WMIException if something goes wrong running the script
     */
    public String execute(String script) throws WMIException;

}
