/*
 * Declares no fields or methods, so an instance carries no data.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class EMMAppVO {
}
