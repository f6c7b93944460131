/*
 * A session record that also holds a GeoArea, which the store saves with it.
 */
package jp.evvetro.android.obfuscated.geo;

import jp.evvetro.android.obfuscated.model.GeoArea;

public final class GeoPolygonSession extends GeoSession
{
    private GeoArea mArea;

	public final void setArea(final GeoArea area) {
		mArea = area;
	}

	public final GeoArea getArea() {
		return mArea;
	}
}
