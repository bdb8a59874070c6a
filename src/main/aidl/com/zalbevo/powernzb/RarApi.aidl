package com.zalbevo.powernzb;

import com.zalbevo.powernzb.RAR.UnrarStatus;

interface RarApi {
	void cancel();
	UnrarStatus getStatus();
}
