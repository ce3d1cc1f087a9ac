/*
 * Declares no members, so implementing it adds no constants or methods.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

public interface EMMConsts {
}
