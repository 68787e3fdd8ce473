/*
 * Builds a single greenDAO schema, version 1, with seven entities and hands it to DaoGenerator,
 * which writes the entity and DAO sources into the output directory. Every entity gets an id
 * property. Only StreamInt and SyncQueue have autoincrementing ids. TVShowInt is the only entity
 * linked to another: a to-one relation to ChannelInt through its long channelId.
 */
package ch.sydelin.tvplus.daogen;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;

import java.io.File;

/**
 * Build-time greenDAO generator for com.cylatra.model.dao. Run by exec-maven-plugin (JEP 330
 * single-file source launch) in generate-sources; args[0] = output directory.
 */
public class TvPlusDaoGenerator {
    public static void main(String[] args) throws Exception {
        // Without an argument, the default path is resolved against the working directory of the
        // launch.
        File out = new File(args.length > 0 ? args[0] : "target/generated-sources/dao");
        // An existing directory passes without mkdirs. If a plain file already sits at that path,
        // both checks fail and generation stops.
        if (!out.isDirectory() && !out.mkdirs()) {
            throw new IllegalStateException("cannot create " + out);
        }
        Schema schema = new Schema(1, "com.cylatra.model.dao");

        Entity channel = schema.addEntity("ChannelInt");
        channel.addIdProperty();
        channel.addStringProperty("displayName");
        channel.addStringProperty("shortName");
        channel.addStringProperty("fileUri");
        channel.addStringProperty("language");
        channel.addLongProperty("imageId");

        Entity stream = schema.addEntity("StreamInt");
        // Autoincrement makes the SQLite key AUTOINCREMENT, so ids of deleted streams are not
        // handed out again.
        stream.addIdProperty().autoincrement();
        // This channelId is a String with no relation to ChannelInt, unlike the long channelId on
        // TVShowInt.
        stream.addStringProperty("channelId");
        stream.addStringProperty("name");
        stream.addStringProperty("channelStreamId");
        stream.addStringProperty("language");
        stream.addStringProperty("url");
        stream.addBooleanProperty("isHD");

        Entity show = schema.addEntity("TVShowInt");
        show.addIdProperty();
        show.addLongProperty("start_utc");
        show.addLongProperty("end_utc");
        show.addStringProperty("title");
        show.addStringProperty("subTitle");
        show.addStringProperty("description");
        show.addIntProperty("teleTipp");
        show.addIntProperty("teleId");
        show.addBooleanProperty("isFavorit");
        show.addBooleanProperty("isLiked");
        show.addIntProperty("likeCount");
        show.addIntProperty("likeCountUpd");
        show.addLongProperty("imageId");
        show.addLongProperty("categoryId");
        // getProperty turns the builder into the Property that addToOne needs as its foreign key.
        Property channelId = show.addLongProperty("channelId").getProperty();
        // The generated TVShowInt gets a getter that loads the ChannelInt whose id equals
        // channelId.
        show.addToOne(channel, channelId);

        Entity category = schema.addEntity("CategoryInt");
        category.addIdProperty();
        category.addIntProperty("parentId");

        Entity group = schema.addEntity("ChannelGroupInt");
        group.addIdProperty();
        group.addStringProperty("name");

        Entity image = schema.addEntity("ImageInt");
        image.addIdProperty();

        Entity queue = schema.addEntity("SyncQueue");
        queue.addIdProperty().autoincrement();
        queue.addIntProperty("showId");
        queue.addLongProperty("type");
        queue.addLongProperty("action");

        new DaoGenerator().generateAll(schema, out.getPath());
    }
}
