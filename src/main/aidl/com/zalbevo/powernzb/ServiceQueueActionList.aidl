package com.zalbevo.powernzb;
parcelable ServiceQueueActionList;
