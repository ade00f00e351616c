package com.drameria.ad.model.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * 下载服务广播的任务表，以应用名为键
 */
public class WanghaoAdMyMapEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Serializing this wrapper needs the map and its values to be serializable.
	 */
	public Map<String, AdAppEntity> map;

	public WanghaoAdMyMapEntity(Map<String, AdAppEntity> map) {
		this.map = map;
	}
}
