// Stand-in for the host platform's MuliLangTextProp: a text field property.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
