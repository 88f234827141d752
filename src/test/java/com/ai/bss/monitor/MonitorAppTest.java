/*
 * Spring Boot tests, run against the test database that AutoConfigureTestDatabase puts in place,
 * for reading gateways by type and for saving process lines as software records. Both repositories
 * are emptied before each test, so every test sees only the rows it writes. Each process line
 * given to saveProcessInfo is a three-element array: name, running-state word and command line.
 */
package com.ai.bss.monitor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.ai.bss.monitor.model.GatewayInfo;
import com.ai.bss.monitor.repository.GateWayRepository;
import com.ai.bss.monitor.service.GateWayService;
import com.ai.bss.monitor.service.MonitorService;
import com.ai.bss.software.model.IotSoftware;
import com.ai.bss.software.repository.IotSoftwareRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.AutoConfigureTestDatabase;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
@AutoConfigureTestDatabase
class MonitorAppTest {

    @Autowired
    private GateWayService gateWayService;

    @Autowired
    private MonitorService monitorService;

    @Autowired
    private GateWayRepository gateWayRepository;

    @Autowired
    private IotSoftwareRepository iotSoftwareRepository;

    /**
     * Runs before every test; without it, rows left by an earlier test would break the exact sizes
     * and the zero count asserted below.
     */
    @BeforeEach
    void clean() {
        gateWayRepository.deleteAll();
        iotSoftwareRepository.deleteAll();
    }

    @Test
    void findsTheGatewaysOfOneType() {
        // Two gateways of type edge and one of core, so a correct filter returns exactly two rows.
        for (String type : Arrays.asList("edge", "edge", "core")) {
            GatewayInfo gateway = new GatewayInfo();
            gateway.setType(type);
            gateWayRepository.save(gateway);
        }

        List<GatewayInfo> found = gateWayService.findGatewayInfoByType("edge");

        // containsOnly on the extracted types proves the core row was left out, and hasSize rules
        // out a duplicate.
        assertThat(found).hasSize(2).extracting(GatewayInfo::getType).containsOnly("edge");
    }

    @Test
    void savesEachProcessAsSoftwareWithItsRunningState() {
        // One running and one stopped process; the tuples below expect the first stored with
        // apkStatus "1" and the second with "0", with each command line kept whole as the
        // description.
        monitorService.saveProcessInfo(Arrays.asList(
                new String[]{"sshd", "正在运行", "/usr/sbin/sshd -D"},
                new String[]{"cron", "已停止", "/usr/sbin/cron -f"}));

        List<IotSoftware> saved = iotSoftwareRepository.findAll();
        // containsExactlyInAnyOrder, because findAll promises no order; it still needs exactly
        // these two rows.
        assertThat(saved).extracting(IotSoftware::getName, IotSoftware::getApkStatus, IotSoftware::getDescription)
                .containsExactlyInAnyOrder(
                        tuple("sshd", "1", "/usr/sbin/sshd -D"),
                        tuple("cron", "0", "/usr/sbin/cron -f"));
        // The remaining fields hold the same fixed values for every saved record, whatever the
        // input line says.
        assertThat(saved).allSatisfy(software -> {
            assertThat(software.getType()).isEqualTo("1");
            assertThat(software.getApkType()).isEqualTo("1");
            assertThat(software.getApplicationVersion()).isEqualTo("V2.1.5");
            assertThat(software.getApplicationType()).isEqualTo("0");
        });
    }

    @Test
    void savesNothingForANullOrEmptyList() {
        // Neither a null nor an empty list may throw or insert a row; the count afterwards must
        // still be zero.
        monitorService.saveProcessInfo(null);
        monitorService.saveProcessInfo(new ArrayList<>());

        assertThat(iotSoftwareRepository.count()).isZero();
    }
}
