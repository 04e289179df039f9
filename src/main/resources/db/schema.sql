-- Tables of the PKI database used by the PDF service and pkicard.

CREATE TABLE subject (
	id bigserial PRIMARY KEY,
	name text,
	email text,
	content text NOT NULL DEFAULT '{}'
);

CREATE TABLE servicerequest (
	id bigserial PRIMARY KEY,
	title text,
	details text,
	originator_id bigint REFERENCES subject (id),
	recipient_id bigint REFERENCES subject (id),
	assigned_to_role bigint,
	lifecycle integer NOT NULL DEFAULT 0,
	state text,
	content text NOT NULL DEFAULT '{}'
);

CREATE TABLE lifecycletransition (
	id bigserial PRIMARY KEY,
	servicerequest_id bigint NOT NULL REFERENCES servicerequest (id),
	subject_id bigint,
	lifecycle integer,
	status_info text,
	state text,
	created timestamp NOT NULL DEFAULT now()
);

CREATE TABLE token (
	id bigserial PRIMARY KEY,
	path text NOT NULL UNIQUE,
	subject_id bigint,
	last_seen timestamp,
	last_seen_at text,
	service_request_id bigint,
	type bigint,
	managed_by_role_id bigint,
	hardware text,
	cert_id bigint,
	online bigint NOT NULL DEFAULT 0
);

CREATE TABLE holder (
	id bigserial PRIMARY KEY,
	name text,
	parent_id bigint REFERENCES holder (id),
	certificate bytea,
	signer_id bigint,
	signer_key_domain bytea
);

CREATE TABLE keyescrow (
	id bigserial PRIMARY KEY,
	signer_id bigint NOT NULL,
	key_id bytea NOT NULL,
	name text,
	export_chain bytea,
	wrapped_key bytea,
	UNIQUE (signer_id, key_id)
);

CREATE TABLE assignedrole (
	id bigserial PRIMARY KEY,
	subject_id bigint NOT NULL REFERENCES subject (id),
	role_id bigint NOT NULL
);
