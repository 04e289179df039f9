/*
 * Exposes POST /sr/{id}/action as a JSON endpoint. It loads the stored request by id, wraps it in
 * a PDFServiceRequest together with the servlet context's PDF generator and the "clientdir" init
 * parameter, takes the action for the posted JSON and returns that action's execute result. An
 * unknown id ends in NotFoundException.
 */
package org.obleria.pdf.service.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pdf.service.PDFGenerator;
import org.obleria.pdf.service.PDFServletContextListener;
import org.obleria.pdf.service.servicerequest.PDFServiceRequest;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/sr")
public class ServiceRequestResource {
	private final Logger logger = LoggerFactory.getLogger(ServiceRequestResource.class);

	@POST
	@Path("/{id}/action")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response postAction(@Context HttpServletRequest req, @PathParam("id") Long id, JSONAction action) {
		PDFGenerator gen = (PDFGenerator)req.getServletContext().getAttribute(PDFServletContextListener.ATTRIBUTE_PDFGEN);
		// Launcher copies "clientdir" from config into the init parameters, and PDFAction uses it
		// as the mail template directory.
		String clientdir = req.getServletContext().getInitParameter("clientdir");
		ServiceRequestDTO dto = loadServiceRequest(id);
		PDFServiceRequest sr = new PDFServiceRequest(dto, gen, clientdir);
		// PDFServiceRequest returns a new PDFAction for any posted action, using only its user
		// field.
		ServiceRequestAction sra = sr.getActionFor(action);
		return Response.ok(sra.execute()).build();
	}

	private ServiceRequestDTO loadServiceRequest(Long id) {
		Jdbi jdbi = PKIDMContext.getJDBI();

		// The handle is closed on return; the DTO is used after it is closed.
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);

			ServiceRequestDTO dto = dao.getServiceRequest(id);
			if (dto == null) {
				logger.error("Service request " + id + " not found");
				// JAX-RS answers this exception with HTTP 404.
				throw new NotFoundException();
			}
			return dto;
		}
	}
}
