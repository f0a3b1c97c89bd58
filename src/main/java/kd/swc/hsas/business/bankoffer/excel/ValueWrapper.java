/*
 * Turns a stored field value into export content by running it through a chain of named wrapper
 * extensions from an extension factory. Each wrapper gets the previous result converted to its
 * srcClass, and the final result is converted to the requested class.
 */
package kd.swc.hsas.business.bankoffer.excel;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extension.ExtensionFactory;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;

/**
 * 字段值包装器，用于将字段数据库的值进行转换成最终的导出文件内容
 */
public interface ValueWrapper<T, K> {
    ExtensionFactory<ValueWrapper> VALUE_WRAPPER_MAP = ExtensionFactory.getExtensionFacotry(ValueWrapper.class);

    Class srcClass();

    K wrap(T val);

    static <K> K wrapWith(Object val, Class<K> clazz, String... wrapperNames) {
        if (wrapperNames == null) {
            return BaseDataConverter.convert(val, clazz);
        }
        Object wrap = val;
        for (String name : wrapperNames) {
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            // Any exception from the lookup, the conversion or the wrap is swallowed, so the value
            // from the previous step carries on to the next name.
            try {
                ValueWrapper extension = VALUE_WRAPPER_MAP.getExtension(name);
                wrap = extension.wrap(BaseDataConverter.convert(wrap, extension.srcClass()));
            }catch (Exception e){
                // 异常忽略
            }
        }
        return BaseDataConverter.convert(wrap, clazz);
    }

}
