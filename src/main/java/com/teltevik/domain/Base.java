/*
 * Abstract serializable root type with no fields of its own.
 */
package com.teltevik.domain;

import java.io.Serializable;

/**
 * 基础的域
 * 
 */
public abstract class Base implements Serializable {
	private static final long serialVersionUID = 1L;
}
