/*
 * Holds a port and three API strings that Spring Boot binds from properties under the "ftp" prefix
 * through the setters. An unbound port stays 0 and an unbound API string stays null. setAllApis
 * offers a single call to replace all three strings.
 */
package com.belmevik.swingftpuploader.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
@ConfigurationProperties("ftp")
@EnableConfigurationProperties
public class ApiConfig {
	
    private int port;
    private String api1;
    private String api2;
    private String api3;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getApi1() {
	    return api1;
    }
	
    public void setApi1(String api1) {
        this.api1 = api1;
    }

    public String getApi2() {
	    return api2;
    }
    
    public void setApi2(String api2) {
        this.api2 = api2;
    }
    
    public void setApi3(String api3) {
        this.api3 = api3;
    }
    
    public String getApi3() {
	    return api3;
    }
    
    /**
     * Overwrites all three strings together and leaves the port unchanged.
     */
    public void setAllApis(String api1, String api2, String api3) {
    	this.api1 = api1;
    	this.api2 = api2;
    	this.api3 = api3;
    }
}
