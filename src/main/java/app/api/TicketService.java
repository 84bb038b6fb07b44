/*
 * Retrofit declarations for help-desk endpoints, where each method returns an unexecuted Call that
 * the caller must execute or enqueue. Society-scoped paths list categories, handlers and the
 * user's own tickets, and create tickets and categories. Ticket-scoped paths read, update, message
 * and attach files to one ticket.
 */
package app.api;

import com.branenex.model.FileInfo;
import com.branenex.model.HelpDeskTicket;
import com.branenex.model.HelpDeskTicketMessage;
import com.branenex.model.TicketCategory;
import com.branenex.model.TicketHandler;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface TicketService {
	@GET("rest/helpdesk/tickets/{ticketId}")
	Call<HelpDeskTicket> getTicket(@Path("ticketId") long ticketId);

	/**
	 * The whole request URL is supplied by the caller, which lets it follow a URL taken from an
	 * earlier response.
	 */
	@GET
	Call<List<HelpDeskTicket>> getTicketsByUrl(@Url String url);

	@GET("rest/societies/{societyId}/helpdesk/categories")
	Call<List<TicketCategory>> getTicketCategories(@Path("societyId") long societyId);

	/**
	 * Results are paged, with marker giving the position to start from and count the page size.
	 */
	@GET("rest/societies/{societyId}/helpdesk/tickets/my")
	Call<List<HelpDeskTicket>> getMyTickets(@Path("societyId") long societyId, @Query(value = "marker") long marker, @Query(value = "count") int count);

	@GET("rest/helpdesk/tickets/{ticketId}/messages")
	Call<List<HelpDeskTicketMessage>> getTicketMessages(@Path("ticketId") long ticketId, @Query("marker") long marker, @Query("count") int count);

	@GET("rest/helpdesk/tickets/{ticketId}/attachments")
	Call<List<FileInfo>> getTicketAttachments(@Path("ticketId") long ticketId);

	/**
	 * Handlers are filtered to one category within the society.
	 */
	@GET("rest/societies/{societyId}/helpdesk/handlers")
	Call<List<TicketHandler>> getTicketHandlers(@Path("societyId") long societyId, @Query("categoryId") long categoryId);

	@POST("rest/helpdesk/tickets/{ticketId}/messages")
	Call<HelpDeskTicketMessage> createTicketMessage(@Path("ticketId") long ticketId, @Body HelpDeskTicketMessage ticketMessage);

	@POST("rest/societies/{societyId}/helpdesk/tickets")
	Call<HelpDeskTicket> createTicket(@Path("societyId") long societyId, @Body HelpDeskTicket ticket);

	@POST("rest/societies/{societyId}/helpdesk/categories")
	Call<TicketCategory> createCategory(@Path("societyId") long societyId, @Body TicketCategory ticketCategory);

	/**
	 * PUT sends the full ticket body, and the updated ticket is returned.
	 */
	@PUT("rest/helpdesk/tickets/{ticketId}")
	Call<HelpDeskTicket> updateTicket(@Path("ticketId") long ticketId, @Body HelpDeskTicket ticket);

	/**
	 * The caller builds the MultipartBody.Part, including its name, file name and media type.
	 */
	@Multipart
	@POST("rest/helpdesk/tickets/{ticketId}/attachments")
	Call<FileInfo> uploadAttachment(@Path("ticketId") long ticketId, @Part MultipartBody.Part file);
}
