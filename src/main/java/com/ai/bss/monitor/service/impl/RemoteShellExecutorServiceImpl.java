/*
 * Service that binds remote host connection settings from configuration and forwards every call,
 * with those credentials, to the static shell executor helpers.
 */
package com.ai.bss.monitor.service.impl;

import com.ai.bss.monitor.service.RemoteShellExecutorService;
import com.ai.bss.monitor.util.RemoteShellExecutorUtils;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class RemoteShellExecutorServiceImpl implements RemoteShellExecutorService {

    @Value("${remote.ip}")
    private String ip;

    /**
     * The port defaults to 22 when the property is absent. Host, username and password have no
     * default, so the context fails to start without them.
     */
    @Value("${remote.port:22}")
    private int port;

    @Value("${remote.username}")
    private String username;

    @Value("${remote.password}")
    private String password;

    @Override
    public String execCommond(String shell) throws Exception {
        return RemoteShellExecutorUtils.execCommond(ip, port, username, password, shell);
    }

    @Override
    public Map<String, String> execBashFile(String... templateName) throws Exception {
        return RemoteShellExecutorUtils.execBashFile(ip, port, username, password, templateName);
    }

    @Override
    public List<String[]> execBashFileToArray(String... templateName) throws Exception {
        return RemoteShellExecutorUtils.execBashFileToArray(ip, port, username, password, templateName);
    }


}
