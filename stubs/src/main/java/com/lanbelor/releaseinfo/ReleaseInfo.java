package com.lanbelor.releaseinfo;

/** Stand-in for the release-info library's base class: a release-info class adds its getters. */
public abstract class ReleaseInfo {
}
