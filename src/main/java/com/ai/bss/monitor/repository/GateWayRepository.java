/*
 * Spring Data repository for GatewayInfo; findByType is derived from its name and returns an empty
 * list when nothing matches.
 */
package com.ai.bss.monitor.repository;

import com.ai.bss.monitor.model.GatewayInfo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GateWayRepository extends JpaRepository<GatewayInfo, Long> {

    List<GatewayInfo> findByType(String type);
}
