/*
 * Service in front of the InfluxDB helper and the software store. The two read methods pass the
 * injected connection settings and default interval, together with the template name and query
 * DTO, to the static query helpers. saveProcessInfo turns each process row into an application
 * software record and saves the records one at a time.
 */
package com.ai.bss.monitor.service.impl;

import com.ai.bss.monitor.dto.QueryMonitorDTO;
import com.ai.bss.monitor.service.MonitorService;
import com.ai.bss.monitor.util.InfluxdbUtils;
import com.ai.bss.software.constant.SoftwareTypeEnum;
import com.ai.bss.software.model.IotSoftware;
import com.ai.bss.software.service.IotSoftwareService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MonitorServiceImpl implements MonitorService {
    private static final Logger log = LoggerFactory.getLogger(MonitorServiceImpl.class);

    @Autowired
    IotSoftwareService iotSoftwareService;
    /**
     * The URL and token have no defaults, so the context fails to start if either property is
     * absent.
     */
    @Value("${influxdb.monitor.url}")
    private String url;

    @Value("${influxdb.monitor.token}")
    private String token;

    @Value("${influxdb.monitor.bucket:iot}")
    private String bucket;

    @Value("${influxdb.monitor.org:org}")
    private String org;

    /**
     * Default for the template's every placeholder, used unless the DTO supplies an interval.
     */
    @Value("${influxdb.monitor.every:1000}")
    private long every;

    @Override
    public List<List<Map<String, Object>>> getMutilMonitorData(String templateName, QueryMonitorDTO dto) {
        return InfluxdbUtils.getMutilMonitorData(url, token, bucket, org, every, templateName, dto);
    }

    @Override
    public List<Map<String, Object>> getSingleMonitorData(String templateName, QueryMonitorDTO dto) {

        return InfluxdbUtils.getSingleMonitorData(url, token, bucket, org, every, templateName, dto);
    }

    @Override
    public void saveProcessInfo(List<String[]> processStateList) {
        // Null or empty input saves nothing.
        if (processStateList==null||processStateList.size()==0){
            return;
        }
        // Each row must hold at least three columns: name, status text and description. Shorter
        // rows throw ArrayIndexOutOfBoundsException.
        for (String[] process:processStateList){
            IotSoftware iotSoftware=new IotSoftware();
            iotSoftware.setName(process[0]);
            iotSoftware.setType(SoftwareTypeEnum.APPLICATION.value()+"");
            iotSoftware.setApkType(SoftwareTypeEnum.APPLICATION.value()+"");
            // Any status text other than the exact running label, null included, is stored as
            // stopped (0).
            if ("正在运行".equals(process[1])){
                iotSoftware.setApkStatus("1");
            }else {
                iotSoftware.setApkStatus("0");
            }
            // Version and application type are fixed for every saved record rather than read from
            // the row.
            iotSoftware.setApplicationVersion("V2.1.5");
            iotSoftware.setApplicationType("0");
            iotSoftware.setDescription(process[2]);
            iotSoftwareService.saveIotSoftwareForGateWay(iotSoftware);
        }

    }

}
