-- Stand-in for the central database that a node's local devices and permissions are copied
-- from. There is no central database here: connecting marks the session as connected, and the
-- refresh, which needs that connection, stamps the local links as just copied.

CREATE FUNCTION qs_remote_db_connect() RETURNS void AS $$
    SELECT set_config('argo.remote_db', 'connected', false);
$$ LANGUAGE sql;

CREATE FUNCTION updateLocalDevsAndPerms() RETURNS void AS $$
BEGIN
    IF current_setting('argo.remote_db', true) IS DISTINCT FROM 'connected' THEN
        RAISE EXCEPTION 'not connected to the central database';
    END IF;
    UPDATE _links SET updated_at = now();
END $$ LANGUAGE plpgsql;
