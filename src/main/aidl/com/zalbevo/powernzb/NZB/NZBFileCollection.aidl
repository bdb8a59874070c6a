package com.zalbevo.powernzb.NZB;
parcelable NZBFileCollection;
