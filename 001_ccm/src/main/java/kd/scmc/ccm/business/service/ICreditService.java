/*
 * Contract for credit services run through one entry point that returns result maps.
 */
package kd.scmc.ccm.business.service;

import java.util.List;
import java.util.Map;

/**
 * 信用相关服务
 *
 */
public interface ICreditService {

    List<Map<String, Object>> invokeMicroService();

}
