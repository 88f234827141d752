/*
 * Contract for running a shell command or bash template files on a remote host, returning a
 * string, a map or parsed rows.
 */
package com.ai.bss.monitor.service;

import java.util.List;
import java.util.Map;

public interface RemoteShellExecutorService {
    String execCommond(String shell) throws Exception;

    Map<String, String> execBashFile(String... templateName) throws Exception;

    List<String[]> execBashFileToArray(String... templateName) throws Exception;
}
