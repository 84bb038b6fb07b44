package com.branenex.app;

import android.graphics.Bitmap;

import b2.m_2;

import com.bumptech.glide.Priority;

import k2.a_2;

import s1.c_2;
import s1.d_2;

import u1.j_2;

/**
 * Request options whose chained calls keep returning this type.
 */
public final class GlideRequestOptions extends k2.h_2 {
  /**
   * Each override only narrows the return type so chained calls stay on this class.
   */
  @Override
  public GlideRequestOptions k(j_2 strategy) {
    return (GlideRequestOptions) super.k(strategy);
  }

  @Override
  public GlideRequestOptions l(m_2 strategy) {
    return (GlideRequestOptions) super.l(strategy);
  }

  @Override
  public GlideRequestOptions W() {
    return (GlideRequestOptions) super.W();
  }

  @Override
  public GlideRequestOptions X() {
    return (GlideRequestOptions) super.X();
  }

  @Override
  public GlideRequestOptions Y() {
    return (GlideRequestOptions) super.Y();
  }

  @Override
  public GlideRequestOptions Z() {
    return (GlideRequestOptions) super.Z();
  }

  @Override
  public GlideRequestOptions d0(int width, int height) {
    return (GlideRequestOptions) super.d0(width, height);
  }

  @Override
  public GlideRequestOptions e0(int resourceId) {
    return (GlideRequestOptions) super.e0(resourceId);
  }

  @Override
  public GlideRequestOptions f0(Priority priority) {
    return (GlideRequestOptions) super.f0(priority);
  }

  @Override
  public <Y> GlideRequestOptions k0(d_2<Y> option, Y value) {
    return (GlideRequestOptions) super.k0(option, value);
  }

  @Override
  public GlideRequestOptions l0(c_2 key) {
    return (GlideRequestOptions) super.l0(key);
  }

  @Override
  public GlideRequestOptions m0(float multiplier) {
    return (GlideRequestOptions) super.m0(multiplier);
  }

  @Override
  public GlideRequestOptions n0(boolean value) {
    return (GlideRequestOptions) super.n0(value);
  }

  @Override
  public GlideRequestOptions q0(s1.h_2<Bitmap> transformation) {
    return (GlideRequestOptions) super.q0(transformation);
  }

  @Override
  public GlideRequestOptions s0(boolean value) {
    return (GlideRequestOptions) super.s0(value);
  }

  @Override
  public GlideRequestOptions a(a_2<?> options) {
    return (GlideRequestOptions) super.a(options);
  }

  @Override
  public GlideRequestOptions d() {
    return (GlideRequestOptions) super.d();
  }

  /**
   * Narrowing the clone result lets callers copy options without a cast.
   */
  @Override
  public GlideRequestOptions clone() {
    return (GlideRequestOptions) super.clone();
  }

  @Override
  public GlideRequestOptions i(Class<?> resourceClass) {
    return (GlideRequestOptions) super.i(resourceClass);
  }
}
