/*
 * Starts the Spring Boot application, scanning components, JPA entities and repositories across
 * every package under com.ai, so beans from sibling modules such as the software service are
 * picked up.
 */
package com.ai.bss.monitor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication(scanBasePackages = "com.ai")
@EntityScan("com.ai")
@EnableJpaRepositories("com.ai")
public class MonitorApp {
    public static void main(String[] args) {
        SpringApplication.run(MonitorApp.class, args);
    }

}
