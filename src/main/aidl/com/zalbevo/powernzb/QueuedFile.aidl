package com.zalbevo.powernzb;
parcelable QueuedFile;
