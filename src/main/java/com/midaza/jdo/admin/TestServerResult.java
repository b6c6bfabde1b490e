/*
 * Immutable pair of figures from a server test: time used per packet and throughput in KB per
 * second.
 */
package com.midaza.jdo.admin;

public class TestServerResult {
	private double usedTimePerPacket = 0.0;

	private int throughputKBSec = 0;

	public TestServerResult(double usedTimePerPacket, int throughputKBSec) {
		this.usedTimePerPacket = usedTimePerPacket;
		this.throughputKBSec = throughputKBSec;
	}

	public double getUsedTimePerPacket() {
		return usedTimePerPacket;
	}

	public int getThroughputKBSec() {
		return throughputKBSec;
	}

	/**
	 * For example, (0.5, 120) gives "usedTimePerPacket: 0.5 throughputKBSec: 120".
	 */
	public String toString() {
		return ("usedTimePerPacket: " + usedTimePerPacket
			+ " throughputKBSec: " + throughputKBSec);
	}
}
