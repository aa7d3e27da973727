/*
 * Supplies 512-pixel PNG tiles for zoom levels 1 to 19. Instances come only from
 * defaultTileSource, because the constructor is private. Each tile's URL is built in
 * getTileURLString from the "apex.tile_url" system property, with a fixed fallback host when the
 * property is unset.
 */
package zaltavan.usai.com.apexmap.mapkit;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * A custom tile source for apex maps.
 */

public class ApexMapTileSource extends OnlineTileSourceBase {

    private ApexMapTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    public static ApexMapTileSource defaultTileSource() {
        String name = "ApexTileNormal";
        int zoomMinLevel = 1;
        int zoomMaxLevel = 19;
        int tileSizePixels = 512;
        String imageFilenameEnding = ".png";
        // No base URLs are given, because getTileURLString builds the whole address without them.
        String[] baseUrls = null;

        return new ApexMapTileSource(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, baseUrls);
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        int x = MapTileIndex.getX(pMapTileIndex);
        int y = MapTileIndex.getY(pMapTileIndex);
        int zoom = MapTileIndex.getZoom(pMapTileIndex);
        // The property is read on every call. For zoom 5, x 10 and y 12, the result is the base
        // followed by /osmhd/5/10/12.png.
        return String.format(System.getProperty("apex.tile_url", "https://map.tiles.example") + "/osmhd/%d/%d/%d.png", zoom, x, y);
    }
}
