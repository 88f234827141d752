/*
 * Contract for reading monitoring series from templated queries, either all result tables or only
 * the first, and for storing process state rows as software records.
 */
package com.ai.bss.monitor.service;

import com.ai.bss.monitor.dto.QueryMonitorDTO;

import java.util.List;
import java.util.Map;

public interface MonitorService {
    List<List<Map<String, Object>>> getMutilMonitorData(String templateName, QueryMonitorDTO dto);

    List<Map<String, Object>> getSingleMonitorData(String templateName, QueryMonitorDTO dto);

    void saveProcessInfo(List<String[]> processStateList);
}
