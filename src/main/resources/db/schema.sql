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
