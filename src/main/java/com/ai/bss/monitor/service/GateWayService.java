/*
 * Contract for looking up gateway records filtered by their type value.
 */
package com.ai.bss.monitor.service;

import com.ai.bss.monitor.model.GatewayInfo;

import java.util.List;

public interface GateWayService {

     List<GatewayInfo> findGatewayInfoByType(String type);

}
