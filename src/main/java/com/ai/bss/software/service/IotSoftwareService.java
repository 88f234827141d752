/*
 * Service contract for storing one IotSoftware record and returning what was saved.
 */
package com.ai.bss.software.service;

import com.ai.bss.software.model.IotSoftware;

public interface IotSoftwareService {

    IotSoftware saveIotSoftwareForGateWay(IotSoftware iotSoftware);
}
