/*
 * Publishes the gateway's single Pacs bean from the bound gateway properties. Each configured
 * entry is built into a Pacs through its own PacsFactory; a lone entry is returned as-is,
 * otherwise all built instances are wrapped in one PacsService.
 */
package com.ellerel.pacs.gateway.config;

import com.ellerel.pacs.gateway.PacsService;
import com.ellerel.pacs.gateway.sdk.Pacs;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(PacsGatewayProperties.class)
public class PacsGatewayConfiguration {
    private final PacsGatewayProperties properties;

    public PacsGatewayConfiguration(PacsGatewayProperties properties) {
        this.properties = properties;
    }

    @Bean
    public Pacs pacs() {
        Collection<PacsGatewayProperties.SinglePacsProperties> pacsProperties = properties.getPacs();
        // Exactly one entry makes the implementation itself the bean; zero entries fall through
        // and yield a PacsService over an empty list.
        if (pacsProperties.size() == 1) {
            // return service for specific PACS
            return pacsProperties.stream()
                    .map(PacsGatewayConfiguration::buildPacs)
                    .findAny()
                    .orElseThrow(RuntimeException::new);
        }
        // Entries are built in collection order, and one unbuildable entry aborts creation of the
        // whole bean.
        return new PacsService(
                properties.getPacs().stream()
                        .map(PacsGatewayConfiguration::buildPacs)
                        .collect(Collectors.toList())
        );
    }

    private static Pacs buildPacs(PacsGatewayProperties.SinglePacsProperties properties) {
        // A fresh factory per entry, because the factory holds that entry's properties for its
        // lookups.
        return new PacsFactory(properties).build();
    }
}
