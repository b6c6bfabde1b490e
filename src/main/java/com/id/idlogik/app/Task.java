package com.id.idlogik.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * One call of a service: the service's name and parameters, and the result items the call brings
 * back.
 */
public class Task {
    private String serviceName;
    private final Properties parameter = new Properties();
    private final List<ResultItem> resultItems = new ArrayList<>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Properties getParameter() {
        return parameter;
    }

    public List<ResultItem> getResultItems() {
        return resultItems;
    }
}
