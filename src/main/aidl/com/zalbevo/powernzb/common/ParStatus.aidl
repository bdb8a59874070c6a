package com.zalbevo.powernzb.common;
parcelable ParStatus;
