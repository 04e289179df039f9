/*
 * Wraps a stored service request record for the PDF service. The record's JSON content is parsed
 * on first use and cached, and the originator subject and its content are also loaded once from
 * the database. getFields resolves the keys listed in "pdfFieldKeys" into a string map by prefix,
 * getTemplate reads "pdfTemplate", and getActionFor hands the request to a PDFAction. commit with
 * a subject id records a life-cycle transition; several other interface methods do nothing or
 * return null.
 */
package org.obleria.pdf.service.servicerequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pdf.service.PDFGenerator;
import org.obleria.pdf.service.action.PDFAction;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestContentView;
import org.obleria.pkidm.servicerequest.ServiceRequestStateContent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFServiceRequest implements ServiceRequest {
  final Logger logger = LoggerFactory.getLogger(PDFServiceRequest.class);

  /**
   * Shared by all instances; commit enables INDENT_OUTPUT on it, which affects every later
   * serialization through this mapper.
   */
  static final ObjectMapper om = new ObjectMapper();

  public static final String FIELD_PDF_TEMPLATE = "pdfTemplate";
  public static final String FIELD_PDF_FIELD_KEYS = "pdfFieldKeys";

  // Prefixes for flattening the fields
  public static final String PREFIX_SR_CONTENT = "sr.content.";
  /**
   * getFields tests "sr.content." before "sr." and "subject.content." before "subject." because
   * each shorter prefix also matches the longer keys.
   */
  public static final String PREFIX_SR = "sr.";
  public static final String PREFIX_SUBJECT = "subject.";
  public static final String PREFIX_SUBJECT_CONTENT = "subject.content.";

  /**
   * Null means not parsed yet.
   */
  protected Map<String, Object> content;
  protected Map<String, Object> originatorContent;

  private ServiceRequestDTO dto;
  private SubjectDTO originator;
  private PDFGenerator gen;
  private String emailTemplatesDir;

  public PDFServiceRequest(ServiceRequestDTO dto, PDFGenerator gen, String emailTemplatesDir) {
    this.dto = dto;
    this.gen = gen;
    this.emailTemplatesDir = emailTemplatesDir;
  }

  @Override
  public ServiceRequestAction getActionFor(JSONAction action) {
    // The posted action's user is passed on as the action's user id.
    return new PDFAction(this, gen, emailTemplatesDir, action.user);
  }

  @Override
  public JsonNode getContentTree() {
    return null;
  }

  @Override
  public Map<String, Object> getContent() {
    // Parsed once per instance; if parsing throws, content stays null and the next call tries
    // again.
    if (content == null)
      content = parseContent(dto.getContent());
    return content;
  }

  public SubjectDTO getOriginator() {
    // A null result from the DAO is not cached, so the lookup repeats on the next call.
    if (originator == null) {
      Jdbi jdbi = PKIDMContext.getJDBI();
      try (Handle handle = jdbi.open()) {
        SubjectDAO dao = handle.attach(SubjectDAO.class);
        originator = dao.getSubject(dto.getOriginatorId());
      }
    }
    return originator;
  }

  public Map<String, Object> getOriginatorContent() {
    if (originatorContent == null) {
      originatorContent = parseContent(getOriginator().getContent());
    }
    return originatorContent;
  }

  private Map<String, Object> parseContent(String content) {
    TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};

    // A mapping from field name to value
    Map<String, Object> map;
    try {
      // Jackson turns nested JSON objects into maps and arrays into Lists.
      map = om.readValue(content, typeRef);
    } catch (JsonProcessingException e) {
      logger.error("Failed to parse content : " + content, e);
      throw new RuntimeException("Failed to parse content field", e);
    }
    return map;
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> getFields() {
    HashMap<String, String> map = new HashMap<>();
    Map<String, Object> c = getContent();

    Object o = c.get(FIELD_PDF_FIELD_KEYS);
    if (o == null)
      throw new RuntimeException("Missing required content field " + FIELD_PDF_FIELD_KEYS);
    if (! (o instanceof List<?>))
      throw new RuntimeException("Invalid type of content field " + FIELD_PDF_FIELD_KEYS);

    // The cast is unchecked, so a non-string element fails with ClassCastException inside the
    // loop.
    List<String> keys = (List<String>) o;
    for (String key : keys) {
      String k;
      Object value;
      if (key.startsWith(PREFIX_SR_CONTENT)) {
        k = key.substring(PREFIX_SR_CONTENT.length());
        // "sr.content.amount" looks up "amount" in this request's content.
        value = c.get(k);
      } else if (key.startsWith(PREFIX_SR)) {
        k = key.substring(PREFIX_SR.length());
        // Only "sr.id" is known; id 17 yields "17".
        if (k.equals("id"))
          value = dto.getId().toString();
        else
          throw new RuntimeException("Unknown field " + k);
      } else if (key.startsWith(PREFIX_SUBJECT_CONTENT)) {
          k = key.substring(PREFIX_SUBJECT_CONTENT.length());
          value = getOriginatorContent().get(k);
      } else if (key.startsWith(PREFIX_SUBJECT)) {
        k = key.substring(PREFIX_SUBJECT.length());
        // Only "subject.email" and "subject.name" are known under this prefix.
        if (k.equals("email"))
          value = getEmail();
        else if (k.equals("name"))
          value = getOriginator().getName();
        else
          throw new RuntimeException("Unknown field " + k);
      } else {
        throw new RuntimeException("Unknown key " + key);
      }
      if (value == null)
        throw new RuntimeException("Field " + k + " not found");

      // Values must be JSON strings, so a numeric content value such as 5 is rejected.
      if (! (value instanceof String))
          throw new RuntimeException("Invalid type of field " + k);

      // The map keeps the full prefixed key, so a mail template uses "{sr.content.amount}"; a
      // repeated key just overwrites with the same value.
      map.put(key, (String)value);
    }

    return map;
  }

  public String getTemplate() {
    Object o = getContent().get(FIELD_PDF_TEMPLATE);
    if (o == null)
      throw new RuntimeException("Missing required content field " + FIELD_PDF_TEMPLATE);
    if (! (o instanceof String))
      throw new RuntimeException("Invalid type of content field " + FIELD_PDF_TEMPLATE);
    return (String)o;
  }

  @Override
  public Long getId() {
    return dto.getId();
  }

  @Override
  public String getTitle() {
    return dto.getTitle();
  }

  @Override
  public String getEmail() {
    return getOriginator().getEmail();
  }

  public void setStatusInfo(String info) {
    // Changes only the in-memory DTO; nothing is written to the database here.
    dto.setState(info);
  }

  @Override
  public void setActionInfo(String info) {
  }

  @Override
  public String getActionInfo() {
    return null;
  }

  @Override
  public void commit(Long subjectId, ServiceRequestStateContent content) {
    String jsonstr;
    // Null content is stored as an empty JSON object "{}".
    if (content != null) {
      om.enable(SerializationFeature.INDENT_OUTPUT);
      try {
        jsonstr = om.writeValueAsString(content);
      } catch (JsonProcessingException e) {
        logger.error("Error setting content", e);
        throw new RuntimeException("Error setting content", e);
      }
    } else
      jsonstr = "{}";

    Jdbi jdbi = PKIDMContext.getJDBI();

    try (Handle handle = jdbi.open()) {
      ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
      // The transition is written through its own handle, which closes when the block ends.
      dao.addLifeCycleTransition(dto, subjectId, jsonstr);
    }
  }

  @Override
  public void commit(ServiceRequestStateContent content) {
  }

  @Override
  public int getLifeCycle() {
    // Reads the life-cycle value from the wrapped DTO; setLifeCycle changes only the DTO in
    // memory.
    return dto.getLifecycle();
  }

  @Override
  public Long getOriginatorId() {
    return dto.getOriginatorId();
  }

  @Override
  public Long getRecipientId() {
    return dto.getRecipientId();
  }

  @Override
  public void setLifeCycle(int state) {
    dto.setLifecycle(state);
  }

  @Override
  public void updateDetails(String details) {
  }

  @Override
  public void updateContent(ServiceRequestContentView view) {
    // Any content update fails for this request type.
    logger.error("Not implemented");
    throw new RuntimeException("Not implemented");
  }

  @Override
  public void setUserId(Long userId) {
  }

  @Override
  public void setRoleId(Long roleId) {
    dto.setAssignedToRole(roleId);
  }

  @Override
  public ServiceRequestDTO getDTO() {
    // Returns null, not the wrapped DTO.
    return null;
  }
}
