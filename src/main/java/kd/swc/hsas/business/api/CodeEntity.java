/*
 * Exposes the key of type K that identifies a resource.
 */
package kd.swc.hsas.business.api;

/**
 * 带编码的资源，ResourceLoader 按编码合并
 */
public interface CodeEntity<K> {

    K getCode();
}
