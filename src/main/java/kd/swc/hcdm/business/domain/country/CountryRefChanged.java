/*
 * Lets form plugins report references that conflict with a changed country.
 */
package kd.swc.hcdm.business.domain.country;

import java.util.StringJoiner;

/**
 * 国家/地区变更时，列出与新国家/地区不一致的引用数据
 */
public interface CountryRefChanged {
    StringJoiner getChangedInfoOfRefField(boolean isGeneral);
}
