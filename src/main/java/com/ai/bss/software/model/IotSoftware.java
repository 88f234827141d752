/*
 * JPA entity for one software record; MonitorAppTest shows MonitorService.saveProcessInfo creating
 * one per process line and storing it through IotSoftwareRepository. Every field is a string, and
 * the id comes from the database on insert.
 */
package com.ai.bss.software.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class IotSoftware {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Every process saved in MonitorAppTest gets type "1", apkType "1", applicationVersion
     * "V2.1.5" and applicationType "0", whatever its line says.
     */
    private String type;

    private String apkType;

    /**
     * In MonitorAppTest, "1" for a process reported running and "0" for one reported stopped.
     */
    private String apkStatus;

    private String applicationVersion;

    private String applicationType;

    /**
     * Holds the process command line; the schema generated from this mapping makes the column 2000
     * characters long instead of JPA's default 255.
     */
    @Column(length = 2000)
    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApkType() {
        return apkType;
    }

    public void setApkType(String apkType) {
        this.apkType = apkType;
    }

    public String getApkStatus() {
        return apkStatus;
    }

    public void setApkStatus(String apkStatus) {
        this.apkStatus = apkStatus;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
