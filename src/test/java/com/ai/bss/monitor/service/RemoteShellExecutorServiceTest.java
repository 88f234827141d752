package com.ai.bss.monitor.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ai.bss.monitor.util.RemoteShellExecutorUtils;
import com.ai.bss.software.model.IotSoftware;
import com.ai.bss.software.repository.IotSoftwareRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
@AutoConfigureTestDatabase
class RemoteShellExecutorServiceTest {

    /**
     * The file sits under java.io.tmpdir/monitor-test/.ssh; its grandparent becomes user.home in
     * start().
     */
    private static final Path KNOWN_HOSTS = Path.of(System.getProperty("java.io.tmpdir"), "monitor-test", ".ssh", "known_hosts");

    private static final SshServer SSHD = start();

    @Autowired
    private RemoteShellExecutorService remoteShellExecutorService;

    @Autowired
    private MonitorService monitorService;

    @Autowired
    private IotSoftwareRepository iotSoftwareRepository;

    // Ganymed offers only ssh-rsa host keys and the SHA-1 Diffie-Hellman key exchanges
    private static SshServer start() {
        // Loopback only; the known_hosts entry below is written for this address and the port the
        // server picks.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        sshd.setKeyPairProvider(hostKey);
        // Replaces the default key exchanges with every built-in Diffie-Hellman factory, including
        // the SHA-1 ones; true skips those the platform cannot support instead of failing.
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(true, BuiltinDHFactories.VALUES, ServerBuilder.DH2KEX));
        // Any other user or password fails authentication, which
        // refusesAWrongPasswordAndClosesTheConnection relies on.
        sshd.setPasswordAuthenticator((username, password, session) -> "tester".equals(username) && "secret".equals(password));
        // Each exec request runs its text through /bin/sh -c, so redirections and printf escapes
        // in the test commands work as on a real host.
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        try {
            sshd.start();
            // the client trusts only the host keys in ~/.ssh/known_hosts
            System.setProperty("user.home", KNOWN_HOSTS.getParent().getParent().toString());
            Files.createDirectories(KNOWN_HOSTS.getParent());
            // The known_hosts line format for a non-default port: [host]:port, then the key type
            // and base64 key as PublicKeyEntry.toString gives them; the provider holds one
            // generated key pair.
            Files.writeString(KNOWN_HOSTS, "[127.0.0.1]:" + sshd.getPort() + " "
                    + PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic()) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return sshd;
    }

    @DynamicPropertySource
    static void remote(DynamicPropertyRegistry registry) {
        // The port supplier is read when the context starts; the username and password match the
        // authenticator in start().
        registry.add("remote.port", SSHD::getPort);
        registry.add("remote.username", () -> "tester");
        registry.add("remote.password", () -> "secret");
    }

    @Test
    void returnsTheOutputWithoutItsLastNewlineAndWholeCharacters() throws Exception {
        // printf writes a, b and two newlines, and only the last newline is dropped, so the result
        // still ends in one. In the second call, %1023s pads the empty argument to 1,023 spaces,
        // and each following character takes three bytes in UTF-8, so the first one spans bytes
        // 1,023 to 1,025.
        assertThat(remoteShellExecutorService.execCommond("printf 'a\\nb\\n\\n'")).isEqualTo("a\nb\n");
        // "正" starts at byte 1,023 and so straddles the first 1,024-byte chunk
        assertThat(remoteShellExecutorService.execCommond("printf '%1023s正在运行' ''")).isEqualTo(" ".repeat(1023) + "正在运行");
    }

    @Test
    void refusesAWrongPasswordAndClosesTheConnection() throws Exception {
        // Calls the utility directly with the wrong password, outside the Spring properties; the
        // expected message ends with the host.
        assertThatThrownBy(() -> RemoteShellExecutorUtils.execCommond("127.0.0.1", SSHD.getPort(), "tester", "wrong", "true"))
                .hasMessage("登录远程机器失败127.0.0.1");
        // The server notices the closed connection asynchronously, so this polls up to 50 times at
        // 100 ms, five seconds in all, before requiring no active sessions.
        for (int i = 0; i < 50 && !SSHD.getActiveSessions().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertThat(SSHD.getActiveSessions()).isEmpty();
    }

    @Test
    void refusesAHostWhoseKeyIsNotTheKnownOne() throws Exception {
        // Keeps the real file to restore it later, then swaps the trusted key for a fresh RSA key
        // the server does not have.
        String known = Files.readString(KNOWN_HOSTS);
        PublicKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        Files.writeString(KNOWN_HOSTS, known.replaceFirst(" ssh-rsa .*", " " + PublicKeyEntry.toString(other)));
        try {
            assertThatThrownBy(() -> remoteShellExecutorService.execCommond("true")).isInstanceOf(IOException.class);
        } finally {
            // Runs whatever the assertion's outcome, so later tests still trust the server's key.
            Files.writeString(KNOWN_HOSTS, known);
        }
    }

    /**
     * One million zero bytes go to stderr before echo runs; if the command blocked on a full
     * stderr, the preemptive 30-second timeout would fail the test instead of leaving it hanging.
     */
    @Test
    void drainsWhatTheCommandWritesToStderr() {
        // far more than the channel's window, which unread stderr would keep full
        assertThat(assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> remoteShellExecutorService.execCommond("head -c 1000000 /dev/zero >&2; echo done"))).isEqualTo("done");
    }

    @Test
    void readsKeyValueLinesOfTheJoinedScripts() throws Exception {
        // The host and lines scripts run remotely as one; since the server runs commands on this
        // machine, the hostname must match the local one, a value containing = must stay whole,
        // and an empty value stays "", with exactly six entries.
        Map<String, String> values = remoteShellExecutorService.execBashFile("host", "lines");

        assertThat(values).containsEntry("hostname", InetAddress.getLocalHost().getHostName())
                .containsKeys("kernel", "uptime")
                .containsEntry("JAVA_OPTS", "-Dx=1")
                .containsEntry("empty", "")
                .containsEntry("5th", "no equals sign")
                .hasSize(6);
    }

    @Test
    void savesTheProcessRecordsAsSoftware() throws Exception {
        // Every record must have three parts, no header row named NAME may remain, and a ps
        // process must be listed as running.
        List<String[]> processes = remoteShellExecutorService.execBashFileToArray("process");

        assertThat(processes).isNotEmpty().allSatisfy(process -> assertThat(process).hasSize(3))
                .noneMatch(process -> "NAME".equals(process[0]))
                .anyMatch(process -> "ps".equals(process[0]) && "正在运行".equals(process[1]));
        // Counts first, because this class does not empty the repository; saving must then add
        // exactly one row per record and store ps with apkStatus "1".
        long before = iotSoftwareRepository.count();
        monitorService.saveProcessInfo(processes);
        List<IotSoftware> saved = iotSoftwareRepository.findAll();
        assertThat(saved).hasSize((int) before + processes.size())
                .anyMatch(software -> "ps".equals(software.getName()) && "1".equals(software.getApkStatus()));
    }
}
