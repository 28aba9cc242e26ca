/*
 * Size cap on a buffered PNG-wrapped segment, 64 MiB.
 */
@file:JvmName("PngSegmentDataSourceKt")

package me.solnero.tv.ui

const val MaxPngSegmentBytes = 64 * 1024 * 1024
