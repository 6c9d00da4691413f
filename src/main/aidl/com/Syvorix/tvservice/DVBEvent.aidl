package com.Syvorix.tvservice;

// Declaration only: DVBEvent is a hand-written Parcelable.
parcelable DVBEvent;
