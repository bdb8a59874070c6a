package com.zalbevo.powernzb.common;

import com.zalbevo.powernzb.common.ParStatus;

interface ParApi {
	void cancel();
	ParStatus getStatus();
	void repair();
}
