/*
 * Runs Flux queries built from classpath templates against InfluxDB and reshapes the results for
 * callers. getDataFromInfluxdb loads the template, fills its placeholders and executes it. The
 * public methods then convert records to maps, giving either one list per result table or only the
 * first table. During conversion, timestamps become formatted local text, and the value and field
 * columns are rewritten according to flags on the query DTO.
 */
package com.ai.bss.monitor.util;

import com.ai.bss.monitor.dto.QueryMonitorDTO;
import com.alibaba.fastjson.JSON;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.query.FluxRecord;
import com.influxdb.query.FluxTable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

public class InfluxdbUtils {

    private static final Logger log = LoggerFactory.getLogger(InfluxdbUtils.class);

    /**
     * Initial size for each row map.
     */
    private static final int INITIAL_CAPACITY = 10;

    private InfluxdbUtils() {

    }

    /**
     * Keeps the table order from the query. A failed template read gives an empty outer list.
     */
    public static List<List<Map<String, Object>>> getMutilMonitorData(String url, String token, String bucket, String org, long every, String templateName, QueryMonitorDTO dto) {
        List<FluxTable> tables = getDataFromInfluxdb(url, token, bucket, org, every, templateName, dto);

        List<List<Map<String, Object>>> result = new ArrayList<>();
        for (FluxTable table : tables) {
            List<Map<String, Object>> rows = getTransferedRecords(dto, table.getRecords());
            result.add(rows);
        }
        log.debug("返回结果为：" + result);
        return result;
    }

    public static List<Map<String, Object>> getSingleMonitorData(String url, String token, String bucket, String org, long every, String templateName, QueryMonitorDTO dto) {
        List<FluxTable> tables = getDataFromInfluxdb(url, token, bucket, org, every, templateName, dto);
        List<Map<String, Object>> result = new ArrayList<>();
        // Tables after the first are ignored. With no tables, the result is an empty list.
        if (!tables.isEmpty()) {
            List<FluxRecord> records = tables.get(0).getRecords();
            result = getTransferedRecords(dto, records);
        }
        log.debug("返回结果为：" + result);
        return result;
    }

    private static List<Map<String, Object>> getTransferedRecords(QueryMonitorDTO dto, List<FluxRecord> records) {
        List<Map<String, Object>> transferedRecords = new ArrayList<>();
        for (FluxRecord fluxRecord : records) {

            Map<String, Object> row = new HashMap<>(INITIAL_CAPACITY);
            // Any Instant-valued column, not only the time column, becomes local text. _value is
            // transformed only when it is non-null and non-empty, and _field is replaced by the
            // DTO's field name when one is set.
            for (Map.Entry<String, Object> entry : fluxRecord.getValues().entrySet()) {
                if (entry.getValue() instanceof Instant) {
                    row.put(entry.getKey(), DateTimeUtils.convertInstantToString((Instant) entry.getValue()));
                } else if ("_value".equals(entry.getKey()) && !StringUtils.isEmpty(entry.getValue())) {
                    Object value = getValue(dto, entry);
                    row.put(entry.getKey(), value);
                } else if ("_field".equals(entry.getKey()) && !StringUtils.isEmpty(dto.getFieldName())) {
                    log.debug("替换key：" + entry.getValue() + "--->" + dto.getFieldName());
                    row.put(entry.getKey(), dto.getFieldName());
                } else {
                    row.put(entry.getKey(), entry.getValue());
                }

            }

            transferedRecords.add(row);
        }
        return transferedRecords;
    }

    private static Object getValue(QueryMonitorDTO dto, Map.Entry<String, Object> entry) {
        Object value;
        // The flags are checked in order, so negation wins over percentage conversion, which wins
        // over scaling. Values must parse as numbers, or NumberFormatException is thrown.
        if (dto.getNegativeFlag() != null && dto.getNegativeFlag()) {
            //取反：100减去原值后转为百分比
            DecimalFormat df = new DecimalFormat("0.00%");
            // Example: a stored 75 or "75%" gives (100 - 75) / 100 = 0.25, formatted as 25.00%.
            double tmpValue = (100d - Double.parseDouble(entry.getValue().toString().replace("%", ""))) / 100d;

            value = df.format(tmpValue);
        } else if (dto.getTransferFlag() != null && dto.getTransferFlag()) {
            //转为为百分比
            DecimalFormat df = new DecimalFormat("0.00%");
            // Example: 75 becomes 0.75, formatted as 75.00%.
            value = df.format(Double.parseDouble(entry.getValue().toString().replace("%", "")) / 100d);

        } else if (!StringUtils.isEmpty(dto.getZoomRatio()) && dto.getZoomRatio().intValue() != 0) {
            //缩放
            DecimalFormat df = new DecimalFormat("0.00");
            // Divides by the integer part of the ratio: 1536 with ratio 1024 gives 1.50. A ratio
            // whose integer part is 0 fails the check above, so no scaling is done.
            value = df.format(Double.parseDouble(entry.getValue().toString()) / dto.getZoomRatio().intValue());

        } else {
            value = entry.getValue();

        }
        // The unit is appended as text after any transformation, so the value becomes a String
        // even when it was left untouched. For example, 1.50 with unit GB gives 1.50GB.
        if (!StringUtils.isEmpty(dto.getUnit())) {
            //拼接单位
            value = value + dto.getUnit();
        }
        return value;
    }

    @NotNull
    private static List<FluxTable> getDataFromInfluxdb(String url, String token, String bucket, String org, long every, String templateName, QueryMonitorDTO dto) {
        String fileContent = null;
        // Templates live on the classpath under /template with an .ftl suffix. An IOException
        // while reading is logged and returns no tables.
        try (InputStream resourceAsStream = InfluxdbUtils.class.getResourceAsStream("/template/" + templateName + ".ftl")) {
            fileContent = StreamUtils.copyToString(resourceAsStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("读取配置文件异常。" + e.getMessage());
            return new ArrayList<>();
        }

        fileContent = fileContent.replace("#{bucket}", bucket);
        if (!StringUtils.isEmpty(dto.getInterval())) {
            // A DTO interval replaces the configured default for this call only.
            every = dto.getInterval();
        }
        fileContent = fileContent.replace("#{every}", every + "");
        // Without a start time, the #{startTime} placeholder stays in the query text unchanged.
        if (!StringUtils.isEmpty(dto.getStartTime())) {
            fileContent = fileContent.replace("#{startTime}", dto.getStartTime());
        }
        log.debug("替换后的字符串为：" + fileContent);
        List<FluxTable> tables;
        // The client is closed right after the query, and the returned tables are lists that have
        // already been fully read.
        try (InfluxDBClient client = InfluxDBClientFactory.create(url, token.toCharArray())) {
            tables = client.getQueryApi().query(fileContent, org);
        }

        log.debug("查询结果为：" + JSON.toJSONString(tables));

        return tables;
    }

}
