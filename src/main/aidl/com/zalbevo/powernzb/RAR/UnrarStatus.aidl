package com.zalbevo.powernzb.RAR;
parcelable UnrarStatus;
