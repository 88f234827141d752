/*
 * Software type codes, each holding the integer that value() returns; APPLICATION is 1.
 */
package com.ai.bss.software.constant;

public enum SoftwareTypeEnum {
    APPLICATION(1);

    private final int value;

    SoftwareTypeEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
