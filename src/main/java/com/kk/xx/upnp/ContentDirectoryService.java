/*
 * Answers a UPnP ContentDirectory browse with a DIDL listing that holds exactly one movie, whose
 * resource URL points at the app's own HTTP video server. browse builds the server's base URL from
 * the local address and VideoHttpServer.port. It has ContainerFactory wrap the media file in a
 * container, copies that container's items into DIDL content, and serializes them to DIDL-Lite
 * XML. The container's child count is returned as both the number returned and the total matches.
 */
package com.kk.xx.upnp;

import java.io.File;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.Movie;

public class ContentDirectoryService extends AbstractContentDirectoryService {
    public static final DIDLObject.Class VIDEO_CLASS =
            new DIDLObject.Class("object.container.video");

    /**
     * Fixed parent ID given to every movie item, built from "0", the platform separator and 20.
     */
    public static final String BROWSE_ID = "0" + File.separator + 20;

    @Override
    public BrowseResult browse(
            String objectID,
            BrowseFlag browseFlag,
            String filter, long firstResult,
            long maxResults,
            SortCriterion[] orderby) {
        String baseUrl = "http://" + NetworkAddressProvider.getLocalAddress(true) + ":" + VideoHttpServer.port;

        // the filter argument carries the media path, firstResult its duration
        Container container = ContainerFactory.createContainer(objectID, baseUrl, filter,
                firstResult);
        DIDLContent content = new DIDLContent();

        for (Item item : container.getItems()) {
            content.addItem(item);
        }

        // The factory always sets this to 1, so browse reports 1 returned and 1 total match
        // whatever paging arguments arrive.
        int count = container.getChildCount();
        // If DIDL generation throws, the result stays empty but the count of 1 is still returned.
        String result = "";
        try {
            result = new DIDLParser().generate(content);
        } catch (Exception e) {
        }

        return new BrowseResult(result, (long) count, (long) count);
    }


    static class ContainerFactory {

        static Container createContainer(String containerId,
                                         String url,
                                         String path,
                                         long duration) {
            Container container = new Container();
            // File.length() gives 0 when the path does not exist, so the size in the listing is
            // then 0.
            long length = new File(path).length();
            // duration is in milliseconds; toTimeString takes seconds
            String durationString = ModelUtil.toTimeString(duration / 1000);
            // Appends "/video/<current millis>" using the platform separator, so each browse hands
            // out a different URL.
            url = url + File.separator + "video" + File.separator + System.currentTimeMillis();
            // The bitrate is left null. For the duration, 125000 ms becomes 125 s and then
            // "00:02:05", and integer division drops any leftover milliseconds.
            Res res = new Res("video/mp4", length, durationString, null, url);
            container.setChildCount(1);
            // The item ID is the current time in millis, the title is the file's bare name and the
            // creator is "none".
            container.addItem(new Movie("" + System.currentTimeMillis(), BROWSE_ID,
                        (new File(path)).getName(), "none", res));
            return container;

        }

    }
}
