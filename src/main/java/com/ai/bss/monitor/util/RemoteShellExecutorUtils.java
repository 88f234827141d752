package com.ai.bss.monitor.util;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

public class RemoteShellExecutorUtils {
    private final static Logger log = LoggerFactory.getLogger(RemoteShellExecutorUtils.class);
    private static final int TIME_OUT = 0;

    private RemoteShellExecutorUtils() {
    }

    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private static final String DEFAULT_LINE_SEPARATOR = "\n";

    private static final int INITIAL_CAPACITY = 16;

    public static Map<String, String> execBashFile(String ip, int port, String username, String password, String ... templateName) throws Exception {

        StringBuilder fileContent = new StringBuilder();
        // All templates are joined with a newline into one script and run in a single SSH session,
        // so later scripts see earlier shell state.
        for (String template : templateName) {
            // The resource is looked up under /shell/ on the classpath with a ".sh" suffix
            // appended to each name.
            try (InputStream resourceAsStream = RemoteShellExecutorUtils.class.getResourceAsStream("/shell/" + template + ".sh")) {
                String templateContent = StreamUtils.copyToString(resourceAsStream, StandardCharsets.UTF_8);
                fileContent.append(templateContent).append(DEFAULT_LINE_SEPARATOR);
            } catch (IOException e) {
                log.error("读取配置文件异常。" + e.getMessage());
                return new HashMap<>(INITIAL_CAPACITY);
            }
        }
        return execBashScript(ip, port, username, password, fileContent.toString());

    }

    public static List<String[]> execBashFileToArray(String ip, int port, String username, String password, String ... templateName) throws Exception {

        StringBuilder fileContent = new StringBuilder();
        for (String template : templateName) {
            try (InputStream resourceAsStream = RemoteShellExecutorUtils.class.getResourceAsStream("/shell/" + template + ".sh")) {
                String templateContent = StreamUtils.copyToString(resourceAsStream, StandardCharsets.UTF_8);
                fileContent.append(templateContent).append(DEFAULT_LINE_SEPARATOR);
            } catch (IOException e) {
                // Unlike execBashFile, a read failure here returns null rather than an empty
                // result.
                log.error("读取配置文件异常。" + e.getMessage());
                return null;
            }
        }
        return execBashScriptToArray(ip, port, username, password, fileContent.toString());

    }

    @NotNull
    private static List<String[]> execBashScriptToArray(String ip, int port, String username, String password, String fileContent) throws Exception {
        String execResult = execCommond(ip, port, username, password, fileContent);
        // Splits on CRLF, LF or CR so output from either line ending style yields the same
        // records.
        String[] records = execResult.split("\\r\\n|\\n|\\r");
        List<String[]> resultList = new ArrayList<>();
        for (int i = 0; i < records.length; i++) {
            // A line needs at least one "=@=" with text after it to count as a record; other lines
            // are skipped.
            if (!StringUtils.isEmpty(records[i]) && records[i].split("=@=").length > 1){
                String[] recordArr = records[i].split("=@=");
                // Header rows whose first field is NAME or NAMES, in any case, are skipped.
                if ("NAME".equals(recordArr[0].toUpperCase())|| "NAMES".equals(recordArr[0].toUpperCase())){
                    continue;
                }
                resultList.add(recordArr);
            }
        }
        return resultList;
    }

    @NotNull
    private static Map<String, String> execBashScript(String ip, int port, String username, String password, String fileContent) throws Exception {
        String execResult = execCommond(ip, port, username, password, fileContent);
        String[] records = execResult.split("\\r\\n|\\n|\\r");
        Map<String, String> result = new HashMap<>(INITIAL_CAPACITY);
        for (int i = 0; i < records.length; i++) {
            // The value is all that follows the first "=", so "k=a=b" maps k to "a=b". Later duplicate
            // keys overwrite earlier ones.
            if (!StringUtils.isEmpty(records[i]) && records[i].split("=").length > 1){
                result.put(records[i].split("=")[0], records[i].split("=", 2)[1]);
            } else if(!StringUtils.isEmpty(records[i]) && records[i].endsWith("=")){
                result.put(records[i].split("=")[0].replace("=",""), "");
            } else {
                // Blank or "="-less lines are keyed by their position, e.g. line 3 becomes "3th",
                // so they are kept rather than dropped.
                result.put(i + "th", records[i]);
            }

        }
        return result;
    }


    /**
     * make a connection to remote host
     *
     * @param ip       host
     * @param port     port
     * @param username user
     * @param password password
     * @return the authenticated connection, or null if authentication failed
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private static Connection login(String ip, int port, String username, String password) throws IOException {
        Connection conn = new Connection(ip, port);
        // The host key must be the one recorded for the host in ~/.ssh/known_hosts, as "[host]:port" when the
        // port is not 22; an unknown or changed key is refused before the password is sent.
        KnownHosts knownHosts = new KnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts"));
        String host = port == 22 ? ip : "[" + ip + "]:" + port;
        conn.connect((hostname, portNumber, algorithm, key) -> knownHosts.verifyHostkey(host, algorithm, key) == KnownHosts.HOSTKEY_IS_OK);
        // Only password authentication is tried; on failure the connection is closed and null is
        // returned.
        boolean isAuthenticated = conn.authenticateWithPassword(username, password);
        if (isAuthenticated) {
            return conn;
        }
        conn.close();
        return null;
    }

    public static String execCommond(String ip, String username, String password, String shell) throws Exception {
        return execCommond(ip, 22, username, password, shell);
    }

    public static String execCommond(String ip, int port, String username, String password, String shell) throws Exception {
        return execCommond(ip, port, username, password, shell, DEFAULT_CHARSET);
    }

    /**
     * exec commond to remote host
     *
     * @param ip       host
     * @param port     port
     * @param username user
     * @param password password
     * @param shell    command to execute
     * @param charset  charset of the command output
     * @return the command output without its trailing line separator
     */
    public static String execCommond(String ip, int port, String username, String password, String shell, Charset charset) throws Exception {
        Connection conn = login(ip, port, username, password);
        if (conn != null) {
            try {
                Session session = conn.openSession();
                session.execCommand(shell);
                StringBuilder result;
                // The gobblers buffer stdout and stderr in background threads so the remote side cannot
                // stall on a full window; stderr is read only to drain it.
                try (InputStream stdout = new StreamGobbler(session.getStdout()); InputStream stderr = new StreamGobbler(session.getStderr())) {
                    result = processStdout(stdout, charset);
                    // TIME_OUT is 0, which Ganymed treats as no timeout, so this blocks until the
                    // remote side reports an exit status; stdout has already been drained to EOF
                    // above.
                    session.waitForCondition(ChannelCondition.EXIT_STATUS, TIME_OUT);
                    // No exit status comes when the command is ended by a signal.
                    Integer ret = session.getExitStatus();
                    if (ret == null || 0 != ret) {
                        log.error("Shell连接退出异常" + ret);
                    }
                }
                // Only one trailing "\n" is removed, e.g. "a=1\nb=2\n" becomes "a=1\nb=2"; a
                // trailing "\r\n" leaves the "\r" behind.
                return result.toString().endsWith(DEFAULT_LINE_SEPARATOR) ? result.toString().substring(0, result.toString().lastIndexOf(DEFAULT_LINE_SEPARATOR)) : result.toString();

            } finally {
                // The connection is closed on every path after login succeeds, including when
                // opening the session, reading or waiting throws.
                conn.close();
            }
        } else {
            throw new Exception("登录远程机器失败" + ip);
        }
    }

    public static StringBuilder processStdout(InputStream in, Charset charset) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int length;
            // The chunks are gathered and the whole output is decoded once, so a multi-byte
            // character that straddles two chunks stays whole.
            while ((length = in.read(buf)) != -1) {
                out.write(buf, 0, length);
            }
        } catch (IOException e) {
            log.error("登录远程机器失败" + Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return new StringBuilder(out.toString(charset));
    }
}
