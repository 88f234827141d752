/*
 * Implements IotSoftwareService by passing the record straight to IotSoftwareRepository.save and
 * returning its result, which after an insert carries the generated id; nothing is checked or
 * changed first.
 */
package com.ai.bss.software.service.impl;

import com.ai.bss.software.model.IotSoftware;
import com.ai.bss.software.repository.IotSoftwareRepository;
import com.ai.bss.software.service.IotSoftwareService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IotSoftwareServiceImpl implements IotSoftwareService {
    @Autowired
    private IotSoftwareRepository iotSoftwareRepository;

    @Override
    public IotSoftware saveIotSoftwareForGateWay(IotSoftware iotSoftware) {
        return iotSoftwareRepository.save(iotSoftware);
    }
}
