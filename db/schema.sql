-- The Argo database: objects, their attributes and links, permissions, and the event log with
-- the stored functions that StratusDatabaseHelper calls. Epoch values are in seconds.

CREATE TABLE _objs (
    obj serial PRIMARY KEY,
    name text,
    otype text NOT NULL,
    subtype text NOT NULL DEFAULT '',
    node_id integer,
    deleted integer NOT NULL DEFAULT 0,
    stime timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE _obj_attr (
    obj integer NOT NULL REFERENCES _objs,
    attr text NOT NULL,
    val text,
    PRIMARY KEY (obj, attr)
);

-- A new row for an existing (obj, attr) replaces its value; any write marks the object changed.
CREATE FUNCTION _obj_attr_write() RETURNS trigger AS $$
BEGIN
    UPDATE _objs SET stime = now() WHERE obj = NEW.obj;
    IF TG_OP = 'INSERT' THEN
        UPDATE _obj_attr SET val = NEW.val WHERE obj = NEW.obj AND attr = NEW.attr;
        IF FOUND THEN
            RETURN NULL;
        END IF;
    END IF;
    RETURN NEW;
END $$ LANGUAGE plpgsql;

CREATE TRIGGER _obj_attr_write BEFORE INSERT OR UPDATE ON _obj_attr
    FOR EACH ROW EXECUTE FUNCTION _obj_attr_write();

-- Consumer is the parent: S2R role -> set (with a permission), D2S set -> device.
CREATE TABLE _links (
    obj_cons integer NOT NULL REFERENCES _objs,
    obj_res integer NOT NULL REFERENCES _objs,
    link_type text NOT NULL,
    permission text,
    updated_at timestamptz NOT NULL DEFAULT now()
);

-- Permission letters as ModelPermission reads them.
CREATE TABLE permission_type (
    permission text PRIMARY KEY,
    credentials text NOT NULL,
    special_credentials text NOT NULL
);

CREATE TABLE event (
    eventid serial PRIMARY KEY,
    objid integer NOT NULL,
    eventsource integer,
    eventtype integer,
    priority integer,
    state integer,
    utc_when timestamptz,
    utc_from timestamptz,
    utc_to timestamptz,
    maptype integer,
    createartifacts integer,
    expire integer,
    message text,
    note text,
    updated_at timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE event_property (
    eventid integer NOT NULL REFERENCES event,
    name text NOT NULL,
    value text,
    PRIMARY KEY (eventid, name)
);

CREATE TABLE event_bookmark (
    eventid integer NOT NULL REFERENCES event,
    utc_when timestamptz NOT NULL,
    text text,
    PRIMARY KEY (eventid, utc_when)
);

CREATE FUNCTION qs_insert_event(p_objid integer, p_eventtype integer, p_priority integer,
        p_state integer, p_utc_when bigint, p_utc_from bigint, p_utc_to bigint,
        p_maptype integer, p_createartifacts integer, p_expire integer,
        p_usernotes text, p_sysnotes text) RETURNS integer AS $$
    INSERT INTO event (objid, eventtype, priority, state, utc_when, utc_from, utc_to,
            maptype, createartifacts, expire, note, message)
        VALUES (p_objid, p_eventtype, p_priority, p_state, to_timestamp(p_utc_when),
            to_timestamp(p_utc_from), to_timestamp(p_utc_to), p_maptype, p_createartifacts,
            p_expire, p_usernotes, p_sysnotes)
        RETURNING eventid;
$$ LANGUAGE sql;

-- A null argument keeps the stored value.
CREATE FUNCTION qs_update_event(p_eventid integer, p_utc_from bigint, p_utc_to bigint,
        p_maptype integer, p_createartifacts integer, p_expire integer,
        p_sysnotes text, p_usernotes text) RETURNS void AS $$
    UPDATE event SET
            utc_from = COALESCE(to_timestamp(p_utc_from), utc_from),
            utc_to = COALESCE(to_timestamp(p_utc_to), utc_to),
            maptype = p_maptype, createartifacts = p_createartifacts, expire = p_expire,
            message = COALESCE(p_sysnotes, message), note = COALESCE(p_usernotes, note),
            updated_at = now()
        WHERE eventid = p_eventid;
$$ LANGUAGE sql;

CREATE FUNCTION qs_insert_or_update_property(p_eventid integer, p_name text, p_value text)
        RETURNS void AS $$
    INSERT INTO event_property (eventid, name, value) VALUES (p_eventid, p_name, p_value)
        ON CONFLICT (eventid, name) DO UPDATE SET value = EXCLUDED.value;
    UPDATE event SET updated_at = now() WHERE eventid = p_eventid;
$$ LANGUAGE sql;

CREATE FUNCTION qs_insert_or_update_bookmark(p_eventid bigint, p_utc_when bigint, p_text text)
        RETURNS void AS $$
    INSERT INTO event_bookmark (eventid, utc_when, text) VALUES (p_eventid, to_timestamp(p_utc_when), p_text)
        ON CONFLICT (eventid, utc_when) DO UPDATE SET text = EXCLUDED.text;
    UPDATE event SET updated_at = now() WHERE eventid = p_eventid;
$$ LANGUAGE sql;

-- The row layout the event readers take: one row per property (property columns null when the
-- event has none) and one row per bookmark.
CREATE VIEW event_rows AS
    SELECT e.eventid, e.objid, e.eventsource, e.eventtype, e.priority, e.state,
            EXTRACT(epoch FROM e.utc_when)::bigint AS utc_when,
            EXTRACT(epoch FROM e.utc_from)::bigint AS utc_from,
            EXTRACT(epoch FROM e.utc_to)::bigint AS utc_to,
            e.message, e.note,
            p.name AS eventproperty_name, p.value AS eventproperty_value,
            NULL::bigint AS bookmark_utc_when, NULL::text AS bookmark_text
        FROM event e LEFT JOIN event_property p ON p.eventid = e.eventid
    UNION ALL
    SELECT e.eventid, e.objid, e.eventsource, e.eventtype, e.priority, e.state,
            EXTRACT(epoch FROM e.utc_when)::bigint, EXTRACT(epoch FROM e.utc_from)::bigint,
            EXTRACT(epoch FROM e.utc_to)::bigint, e.message, e.note, NULL, NULL,
            EXTRACT(epoch FROM b.utc_when)::bigint, b.text
        FROM event e JOIN event_bookmark b ON b.eventid = e.eventid;

-- Rows of the given events, in the order of the array.
CREATE FUNCTION qs_get_events(p_ids integer[]) RETURNS SETOF event_rows AS $$
    SELECT r.* FROM unnest(p_ids) WITH ORDINALITY AS i(eventid, n)
        JOIN event_rows r ON r.eventid = i.eventid
        ORDER BY i.n;
$$ LANGUAGE sql STABLE;

-- Devices a role reaches: its sets (S2R), then their devices (D2S).
CREATE FUNCTION qs_role_devices(p_role integer) RETURNS SETOF integer AS $$
    SELECT obj_res FROM _links WHERE link_type = 'D2S' AND obj_cons IN
        (SELECT obj_res FROM _links WHERE link_type = 'S2R' AND obj_cons = p_role);
$$ LANGUAGE sql STABLE;

-- p_global 0 keeps the events of the role's devices, 1 all events.
CREATE FUNCTION qs_search_by_property(p_role integer, p_name text, p_value text, p_global integer)
        RETURNS SETOF event_rows AS $$
    SELECT r.* FROM event_rows r WHERE r.eventid IN
        (SELECT p.eventid FROM event_property p JOIN event e ON e.eventid = p.eventid
            WHERE p.name = p_name AND p.value = p_value
                AND (p_global = 1 OR e.objid IN (SELECT qs_role_devices(p_role))));
$$ LANGUAGE sql STABLE;

-- Case-insensitive match of the text in the notes, property values or bookmark texts.
CREATE FUNCTION qs_search_full_text(p_role integer, p_text text, p_global integer)
        RETURNS SETOF event_rows AS $$
    SELECT r.* FROM event_rows r WHERE r.eventid IN
        (SELECT f.eventid FROM event_rows f
            WHERE strpos(lower(concat_ws(' ', f.message, f.note, f.eventproperty_value, f.bookmark_text)),
                    lower(p_text)) > 0
                AND (p_global = 1 OR f.objid IN (SELECT qs_role_devices(p_role))));
$$ LANGUAGE sql STABLE;

-- "ip:port" of the RTSP server on the device's node.
CREATE FUNCTION qs_get_remote_rtsp_endpoint(p_obj integer) RETURNS text AS $$
    SELECT ip.val || ':' || port.val FROM _objs d
        JOIN _obj_attr ip ON ip.obj = d.node_id AND ip.attr = 'IP'
        JOIN _obj_attr port ON port.obj = d.node_id AND port.attr = 'RTSP_PORT'
        WHERE d.obj = p_obj;
$$ LANGUAGE sql STABLE;
