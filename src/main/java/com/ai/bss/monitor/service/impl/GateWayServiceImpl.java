/*
 * Spring service that answers gateway lookups by delegating straight to the repository's type
 * query, with no filtering or caching of its own.
 */
package com.ai.bss.monitor.service.impl;

import com.ai.bss.monitor.model.GatewayInfo;
import com.ai.bss.monitor.repository.GateWayRepository;
import com.ai.bss.monitor.service.GateWayService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GateWayServiceImpl implements GateWayService {
    private static final Logger log = LoggerFactory.getLogger(GateWayServiceImpl.class);

    @Autowired
    private GateWayRepository gateWayRepository;

    /**
     * No validation happens here, so a null type is passed to the repository unchanged.
     */
    @Override
    public List<GatewayInfo> findGatewayInfoByType(String type) {
        return gateWayRepository.findByType(type);
    }
}
