/*
 * Spring Data CRUD repository for IotSoftware, keyed by Long id, with no queries of its own.
 */
package com.ai.bss.software.repository;

import com.ai.bss.software.model.IotSoftware;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IotSoftwareRepository extends JpaRepository<IotSoftware, Long> {
}
