/*
 * Reads one news feed record and its per-entity-type settings rows into an immutable view for
 * building the feed. The constructor does all the loading, so each instance costs two queries when
 * built from an id: one for the feed record and one for its settings. The look-back window is
 * clamped so that it never exceeds MAX_DAYS_AGO. The settings map is keyed by entity type id, and
 * NewsFeedService iterates over it to build one history query per configured type.
 */
package ru.ip.server.report.news;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class NewsFeedDescription
{
    private static final Log log = Log.getLogger(NewsFeedDescription.class.getName());

    /**
     * Expressed in milliseconds, so 1000L * 10L yields 10 000.
     */
    public static final Long JOIN_TIMEOUT = 1000L * 10L; // 10 sec
    public static final Integer MAX_DAYS_AGO = 120; // 120 days
    public static final Integer DAYS_AGO_DEFAULT = 3; // 3 days

    private final Integer          newsFeedId;
    private       Integer          daysAgoNumber;
    private final String           createColorCode;
    private final String           updateColorCode;
    private final String           commentColorCode;
    private final String           publicationColorCode;
    /**
     * Holds one entry per entity type id and is filled only by the constructor; the getter returns
     * this same map, not a copy.
     */
    private final Map<Integer, NewsFeedSettings> newsSettingsList = new HashMap<Integer, NewsFeedSettings>();

    public NewsFeedDescription(Integer newsFeedId)
    {
        // Loads the feed record by id and hands it to the EntityDTO constructor, so both paths
        // share the same validation and loading.
        this(QueryUtils.getRecordById(EntityNameConstants.NEWSFEED, newsFeedId));
    }

    public NewsFeedDescription(EntityDTO newsFeed)
    {
        // Fails fast before any field is read, so a missing feed never yields a half-built
        // description.
        if (CommonUtils.isEmpty(newsFeed)) throw new IllegalArgumentException("newsFeedDTO cant be null");

        this.newsFeedId = newsFeed.getKeyValue();
        // DAYS_AGO_DEFAULT (3) is passed to nullSub as the substitute for the record's own
        // daysAgoNumber.
        this.daysAgoNumber  = CommonUtils.nullSub(newsFeed.getAsInteger("daysAgoNumber"), DAYS_AGO_DEFAULT);

        this.createColorCode      = newsFeed.getAsString("createColorCode");
        this.updateColorCode      = newsFeed.getAsString("updateColorCode");
        this.commentColorCode     = newsFeed.getAsString("commentColorCode");
        this.publicationColorCode = newsFeed.getAsString("publicationColorCode");

        // Clamps oversized windows after the default is applied; for example, a stored 200 is
        // logged and replaced by 120, while 120 itself is kept.
        if (daysAgoNumber > MAX_DAYS_AGO)
        {
            log.warn("daysAgoNumber for newsFeedDescription "+ this.newsFeedId + " has changed from " +
                    "" + daysAgoNumber + " to " + MAX_DAYS_AGO);
            daysAgoNumber = MAX_DAYS_AGO;
        }

        // Fetches every settings row bound to this feed by its key, using a named binding instead
        // of string concatenation.
        final List<EntityDTO> feedSettingsDTO = QueryUtils.select()
                .from(EntityNameConstants.NEWSFEEDSETTINGS)
                .where("NEWSFEEDID=:nfid")
                .bind("nfid", newsFeedId)
                .getRecordList();

        // An empty result is only logged, and the map then stays empty.
        if (CommonUtils.isEmpty(feedSettingsDTO)) log.warn("feedSettingsDTO list is NULL!!!");

        for (EntityDTO settingsDTO : feedSettingsDTO)
        {
            final NewsFeedSettings itemSettings = new NewsFeedSettings(settingsDTO);
            // If two rows share an entity type id, the later row in the result replaces the
            // earlier one.
            newsSettingsList.put(itemSettings.getEntityTypeId(), itemSettings);
        }
    }

    public Integer getNewsFeedId()
    {
        return newsFeedId;
    }

    public Integer getDaysAgoNumber()
    {
        return daysAgoNumber;
    }

    public String getCreateColorCode()
    {
        return createColorCode;
    }

    public String getUpdateColorCode()
    {
        return updateColorCode;
    }

    public String getCommentColorCode()
    {
        return commentColorCode;
    }

    public String getPublicationColorCode()
    {
        return publicationColorCode;
    }

    public Map<Integer, NewsFeedSettings> getNewsSettingsList()
    {
        return newsSettingsList;
    }
}
