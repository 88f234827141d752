/*
 * Runs MonitorService against InfluxDbStandIn, an in-memory InfluxDB 2 HTTP server started once
 * when the class loads, whose port reaches Spring as influxdb.monitor.url before the context is
 * built. Before the tests, three cpu points are written into the bucket iot inside the one-minute
 * WINDOW, and every query starts at WINDOW with 60-second windows. The tests check the table per
 * series, the value transformations the DTO flags select, and that each query closes its client
 * connection.
 */
package com.ai.bss.monitor.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.ai.bss.monitor.dto.QueryMonitorDTO;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.domain.WritePrecision;

import influxdb.InfluxDbStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
@AutoConfigureTestDatabase
class MonitorServiceTest {

    private static final InfluxDbStandIn INFLUXDB = start();

    // one-minute windows: the first holds the points written below, the second runs up to now
    private static final Instant WINDOW = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(1, ChronoUnit.MINUTES);

    @Autowired
    private MonitorService monitorService;

    /**
     * The constructor throws the checked IOException, which a static field initializer cannot
     * declare, so it is rethrown unchecked.
     */
    private static InfluxDbStandIn start() {
        try {
            return new InfluxDbStandIn(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void influxdb(DynamicPropertyRegistry registry) {
        // A supplier, read when the context starts; the URL uses localhost while the server binds
        // the loopback address.
        registry.add("influxdb.monitor.url", () -> "http://localhost:" + INFLUXDB.port());
    }

    @BeforeAll
    static void writePoints() {
        // Points sit 10, 20 and 30 seconds into WINDOW, so all fall in the first window: cpu0's
        // usage_idle averages (85 + 90) / 2 = 87.5 and cpu1's is 40.
        long second = WINDOW.getEpochSecond();
        // The token, like the org name below, is not checked by the server; try-with-resources
        // closes this client once the points are written.
        try (InfluxDBClient client = InfluxDBClientFactory.create("http://localhost:" + INFLUXDB.port(), "token".toCharArray())) {
            // WritePrecision.S, so the server multiplies each trailing timestamp by 10^9 to get
            // nanoseconds.
            client.getWriteApiBlocking().writeRecords("iot", "org", WritePrecision.S, Arrays.asList(
                    "cpu,cpu=cpu0 usage_idle=85,usage_user=10 " + (second + 10),
                    "cpu,cpu=cpu0 usage_idle=90,usage_user=5 " + (second + 20),
                    "cpu,cpu=cpu1 usage_idle=40 " + (second + 30)));
        }
    }

    /**
     * Every query starts at WINDOW with 60,000 ms windows, and each test sets only the flags it
     * checks.
     */
    private static QueryMonitorDTO query(Consumer<QueryMonitorDTO> flags) {
        QueryMonitorDTO dto = new QueryMonitorDTO();
        dto.setStartTime(WINDOW.toString());
        dto.setInterval(60000L);
        flags.accept(dto);
        return dto;
    }

    @Test
    void readsOneTablePerCpuWithTheWindowMeans() {
        // Both calls use the same default query, so the single series can be compared with the
        // first of the tables.
        List<List<Map<String, Object>>> tables = monitorService.getMutilMonitorData("cpu", query(dto -> { }));
        List<Map<String, Object>> single = monitorService.getSingleMonitorData("cpu", query(dto -> { }));

        // One table per cpu tag is expected; the server orders series by measurement, tags and
        // field, so cpu0 comes before cpu1.
        assertThat(tables).hasSize(2);
        // Windows are labelled by their end, and the expected label is formatted in the system
        // zone: the window holding the points ends one minute after WINDOW.
        String windowEnd = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
                .format(WINDOW.plus(1, ChronoUnit.MINUTES));
        // the single series is the first table; "_stop" is the time of each query, so rows are not compared whole
        assertThat(Arrays.asList(tables.get(0).get(0), single.get(0))).allSatisfy(row -> assertThat(row)
                .containsEntry("_time", windowEnd).containsEntry("_value", 87.5)
                .containsEntry("cpu", "cpu0").containsEntry("_field", "usage_idle"));
        // cpu1 has a single point, so its mean is that point's value, 40.0.
        assertThat(tables.get(1).get(0)).containsEntry("_time", windowEnd).containsEntry("_value", 40.0)
                .containsEntry("cpu", "cpu1");
    }

    @Test
    void turnsValuesIntoPercentagesRatiosAndUnits() {
        // Each flag works on cpu0's mean of 87.5: negativeFlag gives 100 - 87.5 = 12.5,
        // transferFlag keeps 87.5, and zoomRatio 3 gives 29.1666..., each rounded to two places
        // and followed by % or the unit.
        assertThat(firstValue(query(dto -> dto.setNegativeFlag(true)))).isEqualTo("12.50%");
        assertThat(firstValue(query(dto -> dto.setTransferFlag(true)))).isEqualTo("87.50%");
        assertThat(firstValue(query(dto -> {
            dto.setZoomRatio(3);
            dto.setUnit("GB");
        }))).isEqualTo("29.17GB");
        // fieldName only renames the _field entry of the returned rows.
        assertThat(monitorService.getSingleMonitorData("cpu", query(dto -> dto.setFieldName("空闲率"))).get(0))
                .containsEntry("_field", "空闲率");
    }

    /**
     * Needs Linux, since it reads the socket tables under /proc.
     */
    @Test
    void closesTheClientOfEveryQuery() throws IOException {
        // A query runs first, so a client it left open would still hold an established connection
        // when the sockets are counted.
        monitorService.getSingleMonitorData("cpu", query(dto -> { }));
        // this process's TCP sockets, as the kernel lists them: established (01) ones to the server's port
        String server = String.format(":%04X", INFLUXDB.port());
        long open = 0;
        // Both the IPv4 and the IPv6 tables are read; ports appear there in hex after a colon, so
        // the format above turns 8086 into :1F96.
        for (String sockets : new String[] {"/proc/self/net/tcp", "/proc/self/net/tcp6"}) {
            // Splitting on whitespace puts the remote address in column 2 and the state in column
            // 3; the header row never matches.
            open += Files.readAllLines(Paths.get(sockets)).stream().map(line -> line.trim().split("\\s+"))
                    .filter(socket -> socket[2].endsWith(server) && "01".equals(socket[3])).count();
        }
        assertThat(open).isZero();
    }

    private Object firstValue(QueryMonitorDTO dto) {
        // The _value of the first row of the single cpu series, that is cpu0's window mean after
        // the flags are applied.
        return monitorService.getSingleMonitorData("cpu", dto).get(0).get("_value");
    }
}
