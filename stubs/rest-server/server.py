#!/usr/bin/env python3
"""Stand-in for the app's REST server, which can't be had here: a plain JSON store by path.

GET answers what is stored at the path (for a path that items were POSTed to, the array of them,
and for such a path plus an id, that item); POST adds the body (an empty one as {}) as an item of
the path, giving it a new numeric id where it has none, or replaces the one item the path holds;
PUT stores the body at the path, or, where the path holds a list, adds the item to it or replaces
the one with its id, and where PATH/ID of the body's id is stored, replaces that; DELETE removes
it. Query parameters are not part of the path. An unknown path answers 404 with an ApiError body
(code, message).

- Where the exact path isn't stored and some of its segments are 0 ("not named"), the stored item
  whose path differs only in those segments answers.
- The server sets the fields it owns on what it stores: a new id, and the added and modified dates
  under the names the app's models give them (ADDED, MODIFIED), as epoch milliseconds.
- A POST of a list adds each item; a POST whose retrofit method answers the path's list
  (LIST_ANSWERS) answers that list.
- Multipart: the parts without a file name are the item's fields (a JSON object part gives its
  fields); a file's bytes are kept at PATH/ID/attachment, at PATH/ID as well where the file is
  uploaded alone (the item is its FileInfo: a file cache's or a ticket's attachments), and, where
  PATH holds no list, at PATH itself. A GET of a file's path answers its bytes with
  Content-Disposition carrying its name; PATH/thumbnail answers PATH's file.
- A PUT to PATH/ID where PATH holds a list with that id replaces the item in the list (a geofence,
  a facility).
- A POST or PUT naming a file cache (query fileCacheId or cacheId) moves the files uploaded to
  rest/file/cache/ID/attachments to the stored item: its attachments list, ITEM/attachments/FILE,
  ITEM/attachment and ITEM/file (a payment import run's file).
- OPTIONS answers a ResourceState for what is stored at the path: its own stateCode and tokens
  where it holds them, a file's name as the token "filename".
- GET rest/societies?filter=TEXT (a society search) answers the stored societies whose name holds
  the text, ignoring case.
- A GET of a list with marker and history (chat messages) answers a page of it by id: with
  history=false the items after the marker, oldest first; with history=true the newest before it
  (all where the marker is 0); count at most.
- GET rest/login answers the stored user whose password matches the Basic Authorization header and
  whose loginId, e-mail or "+DIALCODE MOBILE" is the login id given, with a session cookie, and 401
  otherwise. The signed-in user of a request is the one its Basic header or session cookie names.
- A new item gets what a server sets where its model has the field (the item or the items of the
  same kind of path carry it): the ids its path names (apartments/ID as apartmentId,
  import-config/ID as configId), its author from the signed-in user (addedBy and addedByName,
  createdBy and createdByName: a chat message's sender too) and its starting state
  (societyVerificationStatus Pending; a flat's allocationStatus Vacant, with no members yet).
- Where the items of a path are stored as details (an object holding the item under a name with
  lists beside it, as the bills {bill, refunds, partial}), a POST stores the new item as such a
  detail at PATH/ID with empty lists, and a PUT to PATH/ID replaces the item in it.
- POST rest/apartments/ID/payments/received (PaymentDetails) settles the flat's pending bills
  (status 0 or 4), oldest invoice first, while its amount covers them, as paid (3) with the payment's
  details, and answers the first; what remains is the flat's advance: a new paid advance bill (the
  answer where it settles none), in its advances (payments/summary, payments/advance) and its row's
  advances among the pending flats.
- POST rest/societies/ID/payments/BILL/pay/manual (a payment reported for a bill) gives the bill
  the payment's details, paid (3) where the signed-in user is the society's Admin or Manager, else
  awaiting the society's verification (2), and answers it; an advance bill paid is the flat's advance, as a
  received payment's rest is.
- GET rest/societies/ID/payments/group/ID answers a PaymentGroupDetail of the stored group: its
  child bills (of its flat), their total as amount and payable amount, and their invoice numbers.
- A facility added (POST rest/societies/ID/facility) gets empty slots (its non-bookable ones) and the
  weekSlots of this week; GET .../facility/ID/slots?weekDate= answers the week (Monday first, in the
  app's x-timezone-id) holding weekDate: each day cut into slots of its slotMinutes, not bookable
  within its non-bookable slots, with the bookings made in them (a slot holding one of the
  signed-in user has userBooked, with it as userBooking). A booking gets its flat's short
  name, its user's name and its date, and is listed in the user's bookings
  (facility/0/user/ID/booking) and the society's (facility/bookings).
- GET rest/societies/ID/facility/ID answers the facility with the weekSlots of this week, by the
  week rule above. A new bill schedule (POST .../payment/schedules) has made no bills yet: its
  bills (.../schedules/ID/payments, a SchedulePayments) and pending bills (.../payments/pending)
  are empty.
- A new purchase or expense order or journal entry (OWN_LISTS) holds its own lists, empty until
  they are filled: its attachments, also answered at ITEM/attachments, and an order's approvers.
  GET .../purchase/orders/ID/approve?approved=&comment= records the signed-in user's decision
  among the order's approvers, in place of an earlier one of hers, and answers the order: approved
  (1) or rejected (3) once its approvals or rejections reach those the society's bill settings
  require (expenseApproval, at least one), else pending (0).
- A payment import run (POST .../payment/import-config/ID/imports, with its invoiceDate and dueDate
  in the query; the shipped runs' bills are in the data file) reads its file (flat,amount rows): one
  pending bill per row for the society's flat of that flatNo, with the run's dates, the config's
  name as its item, the bill settings' next invoice number and pay modes and the flat's invoice
  member, stored as a bill detail, in the flat's pending bills (payments/summary) and payable amount
  (payments/payable/v2) and the run's bills (.../imports/ID/payments); the run ends Completed (5)
  with the number of bills as its message, or Stopped (4) with a message naming an unknown flat (or
  a bad amount), making none.
- POST rest/societies/ID/import with a file (the CSV of the stored template there: Block, Flat,
  Floor, Area, Name, Mobile, Email, Type, Parking; a row per flat member) answers SocietyImportData:
  the new blocks, flats, users (a stored user where the dialCode and mobile match), flat members,
  society members (Resident) and parking, with provisional ids, and a line in errors for each row
  it can't read (no flat number, a flat already there, a bad mobile, floor or area). Posted as JSON
  (the confirmation), it stores them as the app's own additions: the blocks in buildings, each flat
  as POST rest/apartments/add does, each member in the flat's members, the society's flat members,
  the flat's directory entry (its owner) and summary counts and the society's members, the parking
  slots in parking and the flat's summary.
- POST rest/apartments/add stores the flat at rest/apartments/ID, named by its flatNo (shortName,
  and longName "Flat FLATNO"), with its summary, bills summary (payments/summary) and payable amount
  (payments/payable/v2), no members or dues yet, its attributes (the society's global attributes),
  empty lists where the other flats hold lists, and in the society's flat lists (apartments,
  directory, tree, public).
- POST rest/societies/ID/intercom/call stores the DataCallDescriptor at intercom/CALLID, where the
  callee reads the offer, and answers its DataCall with the id, the caller (the signed-in user) and
  both sides' names and details (the flat's short name, or the member's type) from the stored
  members. POST .../intercom/CALLID/answer puts the callee's descriptor in place of the offer there,
  where the caller reads it, and answers the DataCall, answered (state 1).
- GET rest/societies/ID/requests answers the stored SocietyRequests with its lists from the store:
  manageMember the society's member requests (members/requests), pendingJoinRequests the signed-in
  user's own requests to join a society, documentVerification its flat document requests
  (apartments/documents/requests), paymentVerification its bills awaiting verification (status 2),
  and hasMessage where any list holds one. A request posted to members/requests (Join Society)
  carries requestedBy, requestedByName, requestedOn and societyName; one that names no member is
  the user's own (reason Self, for the user). A member or document request approved (POST
  .../requests/ID) or rejected (DELETE) leaves its list, and the document gets Approved or
  Rejected (societyVerificationStatus) with the comment.
- POST rest/societies/ID/sms/cost counts the stored members with a mobile number among the
  recipients that the request names (all, admins, managers, owners, tenants, a flat or a block)
  and multiplies them by the message's SMS parts.
- A journal entry posted or updated (rest/accounting/journal/entry) is listed in its society's day
  book (societies/ID/accounts/journal) and in its two ledgers' entries
  (accounting/ledgers/ID/entries).
- A new API key (POST rest/societies/ID/apiKeys) gets its generated key (apiKey) and the signed-in
  user as its userId.
- POST rest/societies/ID/sms (an SMS sent) adds the request to the society's SMS history
  (sms/history); no SMS can be sent from here, so the message and its recipients go to the log.
- POST rest/societies (a society added) stores it at rest/societies/ID with its unique name
  (uniqueName, from its name's first two words, with its id where another society has it) and the
  signed-in user as its Admin (a member with the stored Admins' permissions) and in her societies
  (users/ID/societies), which the society picker lists.
- GET rest/public/registration/resend/LOGINID (a verification code resent) answers Ok for any login
  id; the code can't be sent by e-mail or SMS from here, so it is written to the log.
- GET rest/societies/ID/games/GAME answers the game with the signed-in user's best score and rank
  in the society's scores (.../score) and the global ones (.../score/global). A play POSTed there
  is the user's, with its date, and is kept in those lists (the global one of every society) where
  it beats her best; each list holds a user's best play, ranked by score (a timed game,
  scoringType 1, the lowest time first), and the post answers the game as the GET does.
- POST rest/visitor (a visitor entered) gives it its id, entry time, the gate that let it in
  (addedBy, addedByName: the signed-in user's gate among the society's gatekeepers) and its flats'
  names, and stores it at rest/visitor/ID, in its society's visitors and, with flats, in the flats'
  (rest/users/0/societies/ID/visitor); PUT rest/visitor (updateEndTime) replaces it there, with the
  gate that let it out (exitBy, exitByName) on its exit. Those lists answer newest first, paged by
  marker and count: type 1 the staff, 6 the members, any other the visitors (neither), every kind
  for the register (inOnly false, type -1); inOnly those inside (no exitTime); flatId a flat's.
- Where the society's gate settings have enableOtp, a new visitor (not staff, a member or an
  expected visitor) with a mobile gets an OTP (otpSent); the SMS can't be sent here, so the OTP is
  written to the log. GET rest/visitor/ID/otp/verify?otp= answers it contactVerified where the OTP
  is the one sent, else error 50007; .../otp/resend makes a new one. Where they have enableApproval,
  such a visitor for flats awaits their approval (forApproval, no approvers yet); GET
  rest/visitor/ID/approve?flatId=&state= records the signed-in user's decision for the flat among
  its approvers (one a flat) and answers the visitor.
- GET rest/visitor/ID/parcel/keepAtGate (for each of its flats) and .../flat/FLAT/keepAtGate keep a
  parcel at the gate: a MemberParcel at rest/visitor/parcel/ID with the OTP the flat collects it
  with (logged, as above) and the flat's approver kept at gate (4, parcelId);
  .../flat/FLAT/rejectAtGate records the gate's refusal (5). Each answers the visitor.
- GET rest/societies/ID/visitor/find/context/new?queryText= answers a VisitorSearchResult: the
  society's expected visitor whose code (visitorOtp) or mobile is the text, as a new visitor to
  enter (expectedId), or the member whose mobile it is, with their passage (out where inside, else
  in); error 10003 where none is. GET .../visitor/member?userId=&type=in|out records a member's
  passage, a MemberGateEntry (flats and type from the society's flat members; inTime or outTime), at
  the top of the member register (.../visitor/member-register).
- A biometric matcher can't be had: GET rest/visitor/fingerPrint and
  rest/visitor/faceRecognition/search take the file uploaded to their cacheId and find the staff
  member whose enrolled fingerprint (STAFF/fingerprints/FILE, kept from the file cache that
  fingerprints= names when the staff is saved) or photo (rest/staff/ID/image) has the same bytes. A
  fingerprint records their exit where they are inside, else their entry, and answers it; a face
  answers their stay inside, or a new staff entry (id 0) for the gate to confirm; error 10003 where
  none has.
- A ticket posted to rest/societies/ID/helpdesk/tickets gets its number (ticketNo) and its flat's
  and member's names, is stored at rest/helpdesk/tickets/ID with empty messages and attachments, and
  is listed first in the society's tickets and the poster's (.../tickets/my); a PUT of it replaces
  it in those lists, named its handler's (assignedToName: the society's help desk handler of its
  assignedTo and handlerType).
- A bill that takes a payment (pay/manual, a received payment, a payment group's) shows so among its
  flat's pending bills (payments/summary), or, paid, moves to its paid ones (history,
  payments/completed); a pending bill added (POST rest/apartments/ID/payments) or made by a payment
  import run joins them. Each restates the flat's dues from its pending bills (status 0 or 4): the
  summary's totalDues, the flat summary's dues, its payable amount (payments/payable/v2) and its row
  in the society's pending flats (payments/pending/summary).
- PUT rest/societies/ID/payments/group/ID recording a payment (status 2 or 3): as pay/manual for one
  bill, the group and its bills not yet paid take it, paid (3) for the society's Admin or Manager,
  else awaiting verification (2), the bills marked with the group (paymentGroupId). GET
  rest/societies/ID/requests lists the groups awaiting verification (paymentGroups) and leaves their
  bills out of paymentVerification.
- A journal entry posted or updated moves its ledgers' balances from the stored figures (an update
  first undoes its old amount): the debit and credit of accounting/ledgers/ID/balance, the period
  end of .../balance/compute, the society's accounts/ledgers/balance and closing-balance, and its
  accounts/summary: cash in hand and at bank (debit less credit) with their totals, income (credit
  less debit under Income / Revenue) and expense (debit less credit under the expense groups).
- GET rest/societies/ID/payment/schedules/ID/payments?instance= answers the schedule's bills (as the
  flats' bills stand) invoiced in its period that holds the instance's date, in the app's
  x-timezone-id: by its scheduleFrequency the day, month, two months, quarter, half or year (from
  January); a one-time schedule's all.
- GET rest/societies/ID/visitor/filter?startDate=&endDate=&flatId=&blockId=&type=&name=&dialCode=
  &mobile=&exitStatus= answers the society's visitors of every kind that entered in the period and
  match each condition given (flat or block 0, type -1, exitStatus any: any): a flat of theirs, or
  in the block; the type; the name holding the text, ignoring case; the mobile; in (inside) or out.
- GET rest/societies/ID/visitor/member/counts answers a ResourceState counting the society's members
  and flat members inside (their last passage in the member register an entry) and outside.
- GET rest/visitor/ID/image (and .../thumbnail) answers the photo that srcType and srcId name (else
  the visitor's photoSrcType and photoSrcId): 1 the staff member's (rest/staff/SRC/image), 2 the
  expected visitor's (rest/visitor/expected/SRC/image, else the file uploaded with it: its
  attachment, or the cache file of its visitorPhoto id), 0 the visitor's own (its image, else its
  attachment).
- GET rest/societies/ID/visitor/find?type=&queryText= (the register's search on the server) answers
  the society's visitors of the kind the type asks, as its lists do, whose name, mobile or vehicle
  number holds the text, ignoring case; .../visitor/find/quick?dialCode=&mobile= its latest visitor
  with that mobile, 404 where none has it.
- A society added (POST rest/societies) holds what the stored societies hold for one with no flats
  yet: its Admin's dashboard (dashboard/mobile, as a stored Admin's, with the society, no flat and
  her permissions), her entry in its members directory and, empty, the lists that the stored
  societies hold at paths of their own (rest/societies/ID/..., rest/users/0/societies/ID/...,
  rest/suggestion/v2/societies/ID, their member's members/UID/... and facility/0/user/UID/...) and
  the summaries and settings with lists that its dashboard and drawer read (dashboard/mobile/summary,
  requests, apartments/tree, changes, accounts/summary, referral/scheme, gatekeepers/settings,
  sms/settings): lists empty, counts and figures 0.
- A member request to add (manageAction ADD) approved stores its member as the society import's
  confirmation does: the user it names, else the stored user with its mobile, else a new user
  (rest/users/ID), in the flat as its apartmentMemberType (the flat's members, the society's flat
  members, the flat's directory entry and summary counts) and, where not one yet, in the society as
  a Resident (members, members/UID). A new society member (imported, approved or a new society's
  Admin) is listed in the society's members directory (members/directory) with her flats, and her
  summary (members/UID/summary) holds them, the first of them and their dues.
- A flat's allocationStatus (ApartmentAllocationStatus) follows its members as they are imported or
  approved: SelfOccupied with an owner, else Rented with a tenant, else Vacant, in the flat, its
  summary and the society's flat lists (apartments, directory, tree), whence the blocks' counts.
- GET rest/societies/ID/payments/filter (the filtered bills) answers the society's bills as its flats'
  bill details stand, newest invoice first, that match each condition given: invoice dates, flat,
  block, type (pending, pending-verification, paid, advance, refund), pay mode, schedule or import
  config, a tag of the flat; recent=true names none.
- POST (a list) or PUT (one) rest/visitor/expected?cacheId= (expected visitors saved): a new one gets its id, author
  (addedBy, addedByName) and entry code (visitorOtp); each is kept at rest/visitor/expected/ID and in its society's
  list (rest/users/0/societies/ID/visitor/expected), with its photo (the cache file of its visitorPhoto id) at
  rest/visitor/expected/ID/image; the POST answers the visitors it was sent.
- GET rest/societies/ID/notices?filter=&fromDate=&toDate=&timestampMarker=&count= answers a page of the society's
  notices, newest first (modifiedDate): those before the marker (0 from the newest), added within fromDate to
  toDate (0 open) and whose subject or message holds the filter, ignoring case; count at most.
- The lists the app pages by the id of the last item it holds (marker, idMarker or lastKnownId) answer, under
  rest/societies/ID/, newest first by their date, count at most after that item: meetings (past=true those held,
  newest first, else those planned, soonest first), polls and polls/my, logs, license and SMS payments, SMS
  history, a user's facility bookings, patrols, purchase orders, import runs and vehicle history (the vehicleNo and
  stickerNo it holds).
- A poll saved (PUT rest/societies/ID/polls) gives its new options their ids and its id. The signed-in user's own poll
  is among hers (polls/my) too; a poll deleted leaves both lists. A response (POST .../polls/response) is the
  signed-in user's, dated, in place of her earlier one (POLL/responses), and moves its options' votes and shares from
  her old choices to the new; the poll and the polls lists answer her userResponse.
- A POST of a list answers the items it saved, in the order sent (the parking slots saved, a flat's advances, the
  tags a bill schedule or import config makes, which the app reads by position); POST rest/societies/ID/tags/multi
  adds them to the society's tags.
- GET rest/societies/ID/dashboard/mobile/summary answers its member and flat counts (memberCount, flatCount) as the
  society's stored members and flats stand, and GET .../members/UID/summary the member's dues as her flats' (the
  society's flat members) pending bills (status 0 or 4) stand; GET rest/apartments/ID/summary its parking as the
  flat's slots in its society's parking stand.
- POST rest/apartments/ID/payments/advances (the advance editor's buckets) makes them the flat's advances: its
  remainingAdvances (payments/summary) and its row among the pending flats; it answers them.
- A bill added (POST rest/apartments/ID/payments) gets its society's bill settings' pay modes (allowPayModes) and,
  where it has none, its next invoice number as an import run's bills do (invoicePrefix, invoiceDigits,
  nextInvoiceId, invoiceSuffix; none for an advance where the settings have noInvoiceAdvance); a payment received
  paid (a received payment, pay/manual or a payment group's by the Admin or Manager) with no receipt number gets the
  next receipt number (receiptPrefix, receiptDigits, nextReceiptId, receiptSuffix); each moves its next id on.
- The filtered lists answer the items that meet every condition their query gives, paged as above (the value that
  the app sends for "any" sets none): the purchase orders (SocietyApi.listOrders) by type, state (Active: status 0, 1,
  2 or 4; Completed: 3, 5 or 6; Pending Approval: 0 or 2; Pending Payment: 1 or 4; else that status; -3 any), invoice
  date from startDate to endDate, vendorId (vendorType 0 a vendor's order, 1 a staff member's salary) and a vendor
  name holding vendorName; the help desk tickets (GET rest/societies/ID/helpdesk/tickets) by state (open: new or
  pending; closed: resolved or closed), flatId, createdBy (the author or the member), assignedTo of assignedToType,
  created from startDate to endDate and the filter text in the subject, details or number; the logs by action and
  category (0 any); the patrols (PatrollingApi.listPatrols) by configId, planned from startDay to endDay, patrolledBy
  (startedBy) and state (1 completed, 2 violations: hasIssue, 3 pending; 0 any). A period of dates (these lists',
  the visitor filter's, the filtered bills' and the notices') holds the whole day of each end, in the app's
  x-timezone-id: the app sends each end as a time on its day.
- A PUT of an order or journal entry (OWN_LISTS) whose attachments list lost a file drops that file from
  ITEM/attachments and its stored paths (ITEM/attachments/FILE, and ITEM/attachment and ITEM/file where they hold it).
- A staff photo uploaded (POST rest/staff/ID/image?societyId=) is the staff member's photo: its file id in their
  photo; an ID proof uploaded (.../id-proof) their idProof, not yet approved. A new staff member (POST
  rest/societies/ID/staff) works for no flat yet: .../staff/ID/flats is empty.
- A facility deleted (DELETE rest/societies/ID/facility/ID) takes its bookings with it, and a booking deleted
  (DELETE .../facility/ID/booking/ID) leaves, from every booking list of its society: the facility's own, the
  society's facility/bookings and its users' facility/0/user/ID/booking.
- A chat message posted with its file cache (POST rest/chat/GROUP/messages?fileCacheId=) has its file answered
  where the app reads it, rest/chat/messages/ID/attachment (and .../attachment/thumbnail), its content type as
  fileType; an image's thumbnail is the file itself (no scaler here), so its thumbnailId is its fileId.
- A member added to a flat (PUT rest/apartments/ID/members/add) is stored as an approved request to add one
  is, with the memberInfo the app sent, and answered.
- A vendor saved (POST or PUT rest/societies/ID/vendors) with payableId -1 (CREATE NEW) or none gets its payable
  ledger, as its payableId: a new ledger of its name in Sundry Creditors (group 30) in the society's ledgers
  (accounts/ledgers), with a zero balance (accounting/ledgers/ID/balance, .../balance/compute, the society's
  ledgers/balance and closing-balance) and no entries; a ledger added in the accounts (POST .../accounts/ledgers)
  starts so too.
- GET rest/societies/ID/staff/STAFF/identification/approve?approve=&reason= decides the staff member's ID proof in
  each stored copy of them (the society's staff, their flats' rest/apartments/ID/staff): approved, idApproved (by
  the signed-in user, approvedBy and approvedOn); rejected, the proof is dropped (idProof 0, its file gone) and the
  reason, which can't be sent from here, goes to the log. It answers the staff member. An uploaded photo or ID
  proof is set in each copy too.
- A patrolling configuration saved (POST or PUT rest/societies/ID/patrolling/config) gives each new point its id,
  configId and itemOrder, and each point with no code (uniqueId empty, as New QR code leaves it, or "unknown", a new
  point's placeholder) a new unique one.
- GET rest/societies/ID/patrolling/config/CID/points/pdf?pointId= (Download QR code) answers a PDF, drawn by Debian's
  python3-reportlab, with a page for each point that pointId names (0 every point of the configuration): its name and
  a QR code of what the patrol's scanner reads (PatrollingBarCodeEntry: id, uniqueId as code, configId); OPTIONS
  answers its file name.
- A flat's payable amount (payments/payable/v2) holds no advance (0): its advance is the money the app collects ahead
  of the bills, not the flat's credit, which stays in its summary's remainingAdvances and its row among the pending
  flats (a received payment's rest, an advance bill paid, the advance editor's buckets).
- A member added to a flat (PUT rest/apartments/ID/members/add, or an approved request to add one) joins the member's
  own flats in the society (members/UID/apartments, and members/UID/apartments/v2 with her member type) and, where
  she is the signed-in user, her own flats (rest/users/0/apartments).
- A flat member saved (PUT rest/apartments/ID/members/UID, an ApartmentMember: Record exits and its trackers) replaces
  that member's memberInfo in the flat's members (rest/apartments/ID/members) and at its detail (members/UID), and
  answers it; the flat's members whose exits a member tracks are her trackExitOf.
- A poll saved with its file cache (PUT rest/societies/ID/polls?fileCacheId=) keeps each option's cached file (its
  fileId) as the option's photo, POLL/options/OPT/photo (its thumbnail too), and has hasImage where an option has one.
- A visitor saved with its photo's file cache (POST or PUT rest/visitor?cacheId=) has that photo as its own: the
  file's id as its visitorPhoto, photoSrcType 0.
- The exports that the server's report renderer makes (REPORTS: ticket reports and job sheets, vehicle, booking,
  visitor, member, meeting, poll, patrolling, ledger, flat, account, bill, schedule, purchase, staff and notice
  reports, templates, slips, vouchers, statements, receipts, certificates, QR prints, downloads and the society's
  export, and a society's documents zipped, all (document 0) or a folder's: rendered) are a plain stand-in for that
  renderer, which isn't rebuilt: OPTIONS answers each with its state, and GET with a small plain file naming the
  report and the conditions it was asked for (report).
- GET rest/visitor/faceRecognition/report?societyId=&staffId=&cacheId= (a face match reported from the gate) takes
  the photo uploaded to that file cache and answers its state; it can't be passed on from here, so it goes to the
  log. It answers 404 where the cache holds no photo.
- The society's bookings (GET rest/societies/ID/facility/bookings?startDate=&endDate=, Booking History) answer those
  whose slot starts (startTime) in the period, newest first, a period holding the whole day of each end as within
  does.
- A payment saved in an order (its payments, in a POST or PUT of the order) with no id gets a new one, which its
  voucher (.../purchase/orders/ID/payments/PAY/voucher) names.
- A society's vehicles (rest/societies/ID/vehicles, SocietyVehicleDetails) are the one store of its vehicles, told apart
  by their entry's id (societyEntry.id): a new one (POST) gets that id, its societyId, vehicleId, addedBy and addedDate,
  and the vehicle its id; a PUT (or POST) with an entry id replaces that entry (404 where none is stored) and a DELETE of
  .../vehicles/ENTRY removes it. Its list keeps to the query's stickerStatus (yes those with a sticker number, no
  those with none) and vehicleType (that type), an empty or missing value keeping all. A member's vehicles (members/UID/vehicles) are the society's whose vehicle's ownerId is
  that member, and a flat's (apartments/FLAT/vehicles) those whose owner is one of the flat's members; the member's
  summary (members/UID/summary: vehicles, firstVehicle) and the flat's (rest/apartments/ID/summary) count them. Each add, change
  and removal is recorded in the society's vehicle history (vehicles/history) as its shipped records are: the owner's
  flat and name, sticker and vehicle numbers, type, who changed it and when, and a message (Vehicle added, updated or
  removed).
- A chat group added (POST rest/societies/ID/chat) has an empty message list (rest/chat/GROUP/messages).

Data file: {"users": [...], "objects": {path: value}, "collections": {path: [items]},
"files": {path: {"fileName", "contentType", "text" or "base64"}}}.

Usage: /usr/bin/python3 stubs/rest-server/server.py PORT [DATA_FILE]   (listens on 127.0.0.1 only)
"""
import base64
import csv
import datetime
import email.parser
import email.policy
import io
import json
import os
import random
import re
import sys
import threading
import time
import zoneinfo
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

lock = threading.Lock()
objects = {}
collections = {}
files = {}
users = []
sessions = {}
last = [0]

OK = 110001  # ResourceStatusCodes.Ok
ADDED = ("addedOn", "addedDate", "createdOn", "createdDate")
MODIFIED = ("modifiedOn", "modifiedDate")
# POSTs whose retrofit method returns the list at the path: SocietyApi.addDocument.
LIST_ANSWERS = re.compile(r"rest/societies/\d+/documents")
# The paths of the new items that hold their own lists (own_lists): orders and journal entries.
OWN_LISTS = re.compile(r"rest/societies/\d+/purchase/orders|rest/accounting/journal/entry")
# The paths of a payment import config's runs, whose files make bills (run_import).
IMPORT_RUNS = re.compile(r"rest/societies/\d+/payment/import-config/\d+/imports")
# The author fields a server sets from the signed-in user on a new item: (id field, name field).
AUTHORS = (("addedBy", "addedByName"), ("createdBy", "createdByName"))
# The state a server starts a new item in, where its model has the field (a new flat has no members).
STARTS = {"societyVerificationStatus": "Pending", "allocationStatus": "Vacant"}


def load(path):
    with open(path, encoding="utf-8") as f:
        data = json.load(f)
    users.extend(data.get("users", []))
    objects.update(data.get("objects", {}))
    collections.update(data.get("collections", {}))
    for key, f in data.get("files", {}).items():
        raw = base64.b64decode(f["base64"]) if "base64" in f else f.get("text", "").encode("utf-8")
        files[key] = {"fileName": f["fileName"], "contentType": f.get("contentType", "application/octet-stream"),
                      "bytes": raw}


def error(code, message):
    return {"code": code, "message": message}


def stamp(item, old=None, like=()):
    """Sets the fields the server owns on an item it stores: added dates kept, modified now. The
    names are those of the stored item it replaces or of the items beside it (the model's), or all
    of ADDED and MODIFIED where there are none."""
    if not isinstance(item, dict):
        return item
    now = int(time.time() * 1000)
    known = set(old or {}).union(*[set(i) for i in like if isinstance(i, dict)])
    for name in ADDED + MODIFIED:
        if known and name not in known:
            continue
        item[name] = now if name in MODIFIED else (old or {}).get(name) or item.get(name) or now
    return item


def new_id():
    """A numeric id that no stored item has yet, as a server's sequence gives."""
    ids = [i.get("id") for items in collections.values() for i in items if isinstance(i, dict)]
    ids += [o.get("id") for o in objects.values() if isinstance(o, dict)]
    last[0] = max([last[0]] + [i for i in ids if isinstance(i, int)]) + 1
    return last[0]


def like(path):
    """The stored paths that differ from the path only in numeric segments (the same kind of path)."""
    pattern = re.compile("/".join(r"\d+" if p.isdigit() else re.escape(p) for p in path.split("/")))
    return [key for key in list(objects) + list(collections) if pattern.fullmatch(key)]


def owned(path, item, user):
    """Sets what a server sets on a new item: the ids that its path names (apartments/ID as
    apartmentId, import-config/ID as configId), its author (AUTHORS) from the signed-in user and its
    starting state (STARTS), each where its model has the field (the item or the items of the same
    kind of path carry it)."""
    known = set(item).union(*[set(i) for key in like(path) for i in collections.get(key, []) if isinstance(i, dict)])
    parts = path.split("/")
    for name, value in zip(parts, parts[1:]):
        noun = name.split("-")[-1]
        field = (noun[:-3] + "y" if noun.endswith("ies") else noun[:-1] if noun.endswith("s") else noun) + "Id"
        if value.isdigit() and value != "0" and field in known and not item.get(field):
            item[field] = int(value)
    for id_field, name_field in AUTHORS:
        if user and (id_field in known or name_field in known):
            item.update({id_field: user["id"], name_field: user["name"]})
    item.update({k: v for k, v in STARTS.items() if k in known and not item.get(k)})


def add(path, item, user=None):
    """Adds the item to the list at the path, or replaces the one with its id."""
    items = collections.setdefault(path, [])
    if not isinstance(item, dict):
        items.append(item)
        return item
    if not item.get("id"):
        item["id"] = new_id()
        owned(path, item, user)
    for n, old in enumerate(items):
        if isinstance(old, dict) and old.get("id") == item["id"]:
            items[n] = stamp(item, old)
            return item
    items.append(stamp(item, like=items))
    return item


def lookup(path):
    if path in files:
        return files[path]
    if path in objects:
        return objects[path]
    if path in collections:
        return collections[path]
    parent, _, item_id = path.rpartition("/")
    for item in collections.get(parent, []):
        if isinstance(item, dict) and str(item.get("id")) == item_id:
            return item
    if path.endswith("/thumbnail") and parent in files:
        return files[parent]
    return None


def find(path):
    found = lookup(path)
    if found is not None or "0" not in path.split("/"):
        return found
    # Segments that are 0 are not named: the stored path that differs only there answers.
    wanted = path.split("/")
    stored = list(files) + list(objects) + list(collections) + [
        p + "/" + str(i.get("id")) for p, items in collections.items() for i in items if isinstance(i, dict)]
    for key in stored:
        parts = key.split("/")
        if len(parts) == len(wanted) and all(w in ("0", p) for w, p in zip(wanted, parts)):
            return lookup(key)
    return None


def take_cache(query, path, item):
    """Moves the files of the file cache the request names to the item stored at the path."""
    cache_id = (query.get("fileCacheId") or query.get("cacheId") or ["0"])[0]
    cache = "rest/file/cache/" + cache_id + "/attachments"
    if cache_id == "0" or not isinstance(item, dict) or cache not in collections:
        return
    target = path + "/" + str(item["id"]) if path in collections else path
    for info in collections.pop(cache):
        for key in ("fileName", "fileId", "fileSize"):
            item[key] = item.get(key) or info.get(key)
        if isinstance(item.get("attachments"), list):
            item["attachments"].append(info["id"])
        if path == "rest/visitor":  # a visitor's photo taken at the gate is its own
            item.update(visitorPhoto=info["id"], photoSrcType=0)
        add(target + "/attachments", info)
        files[target + "/attachments/" + str(info["id"])] = files[target + "/attachment"] = \
            files[target + "/file"] = files.pop(cache + "/" + str(info["id"]))
    collections[cache] = []


def chat_file(path, message):
    """A chat message's file (moved from its file cache to rest/chat/GROUP/messages/ID) is answered where the app
    reads it, rest/chat/messages/ID/attachment (and .../attachment/thumbnail), with its content type as fileType;
    an image's thumbnail is the file itself (no scaler here), so its thumbnailId is the file's id."""
    upload = files.get("%s/%s/attachment" % (path, message["id"]))
    if upload:
        files["rest/chat/messages/%s/attachment" % message["id"]] = upload
        message["fileType"] = message.get("fileType") or upload["contentType"]
        if upload["contentType"].startswith("image/"):
            message["thumbnailId"] = message["fileId"]


def sms_cost(path, body):
    """SocietySmsCost of a SocietySmsCost request: its recipients (SmsRecipient targetType and
    targetId, SmsTargetType's codes) counted as the stored members with a mobile number, times the
    SMS parts (160 characters) of its message; availableSms is the credit of the SMS settings."""
    society = path.split("/")[2]
    request = (body or {}).get("request") or {}
    flats = collections.get("rest/societies/" + society + "/apartments", [])
    in_flats = [(f, m) for f in flats for m in collections.get("rest/apartments/%s/members" % f["id"], [])]
    members = collections.get("rest/societies/" + society + "/members", [])
    mobiles = set()
    for r in request.get("recipients") or []:
        kind, target = r.get("targetType", 0), r.get("targetId", 0)
        if kind == 0:
            found = [{"userInfo": {"mobile": r.get("mobile")}}]
        elif kind in (2, 3):
            found = [m for m in members if m["memberInfo"].get("memberType") == ("Admin" if kind == 2 else "Manager")]
        else:
            found = [m for f, m in in_flats if (kind in (1, 4, 8) or f["id"] == target or kind == 6 and f.get("buildingId") == target)
                     and m["memberInfo"].get("memberType") in {4: ("Owner",), 7: ("Owner",), 8: ("Tenant",), 9: ("Tenant",)}.get(kind, ("Owner", "Tenant", "Manager"))]
            found += members if kind == 1 else []
        mobiles |= {m["userInfo"].get("mobile") for m in found if m["userInfo"].get("mobile")}
    parts = max(1, -(-len(request.get("message") or "") // 160))
    settings = objects.get("rest/societies/" + society + "/sms/settings") or {}
    return dict(body or {}, request=request, messageCost=parts, totalCost=parts * len(mobiles),
                availableSms=settings.get("credits", 0))


def search_societies(text):
    """The stored societies (rest/societies/ID) whose name holds the text, ignoring case."""
    return [society for key, society in objects.items() if re.fullmatch(r"rest/societies/\d+", key)
            and text.lower() in (society.get("name") or "").lower()]


def page(items, query):
    """A page of a list by id from the marker: history=false the items after it, oldest first;
    history=true the newest before it (all where the marker is 0); count at most."""
    marker, count = int(query.get("marker", ["0"])[0]), int(query.get("count", ["0"])[0]) or len(items)
    items = sorted(items, key=lambda i: i["id"])
    if query["history"][0] == "false":
        return [i for i in items if i["id"] > marker][:count]
    return [i for i in items if not marker or i["id"] < marker][-count:]


def detail_of(path):
    """Where the items posted to the path are stored as details (an object holding the item under a
    name, with lists beside it, as the data file's bills {bill, refunds, partial}): the name and the
    lists' names."""
    for key in like(path + "/0"):
        value = objects.get(key)
        for name, item in (value.items() if isinstance(value, dict) else ()):
            if isinstance(item, dict) and str(item.get("id")) == key.rpartition("/")[2]:
                return name, [k for k, v in value.items() if isinstance(v, list)]
    return None


def store_detail(path, item, detail, user):
    """Stores a new item posted to the path as a detail at PATH/ID, its lists empty."""
    name, lists = detail
    item["id"] = new_id()
    owned(path, item, user)
    stamp(item, like=[objects[k][name] for k in like(path + "/0") if isinstance(objects.get(k), dict)])
    objects[path + "/" + str(item["id"])] = dict({name: item}, **{n: [] for n in lists})
    return item


def total(bill):
    """A bill's net total, as the app's BillCalculator gives it."""
    return sum((i.get("amount") or 0) + (i.get("cgst") or 0) + (i.get("sgst") or 0) - (i.get("manualDiscount") or 0)
               - ((i.get("discount") or 0) if bill.get("advance") else 0) for i in bill.get("items") or [])


def paid_with(details, status, society):
    """A bill's payment fields from a payment's details (PaymentDetails), in the status given; a payment received
    (paid, 3) with no receipt number gets the society's next one (next_number)."""
    return {"status": status, "paidOn": details.get("paidOn") or int(time.time() * 1000), "paymentMode": details.get("paymentMode"),
            "paidBy": details.get("memberId"), "paidByName": details.get("memberName"), "referenceNo": details.get("referenceNo"),
            "bank": details.get("bank"), "accountNo": details.get("accountNo"), "receivedBankId": details.get("societyBankId"),
            "receiptNumber": details.get("receiptNo") or (next_number(society, "receipt") if status == 3 else None)}


def pay_manually(path, details, user):
    """A payment reported for a bill (POST rest/societies/ID/payments/BILL/pay/manual) gives the bill
    the payment's details (take_payment): paid (3) where the signed-in user is the society's Admin or
    Manager, else awaiting the society's verification (2)."""
    bill = find("rest/apartments/0/payments/" + path.split("/")[4])["bill"]
    return take_payment(bill, paid_with(details, 3 if manages(path.split("/")[2], user) else 2, path.split("/")[2]))


def receive(path, details, user):
    """A received payment (PaymentDetails) of a flat settles its pending bills (status 0 or 4), oldest
    invoice first, while its amount covers them, as paid (3) with the payment's details and receipt number
    (paid_with, take_payment); what remains is the flat's advance: a new paid advance bill of it, in the flat's advances
    (payments/summary's advances and remainingAdvances, payments/advance), whence its row among the pending
    flats (restate); its payable amount's advance stays 0. It answers the first bill
    settled, else the advance bill."""
    flat = path.split("/")[2]
    society = (objects.get("rest/apartments/" + flat) or {}).get("societyId")
    paid = paid_with(details, 3, society)
    bills = sorted((d["bill"] for k, d in objects.items() if re.fullmatch("rest/apartments/%s/payments/\\d+" % flat, k) and isinstance(d, dict)
                    and isinstance(d.get("bill"), dict) and d["bill"].get("status") in (0, 4) and not d["bill"].get("advance")),
                   key=lambda b: (b.get("invoiceDate") or 0, b["id"]))
    left, settled = details.get("amount") or 0, []
    for bill in bills:
        if total(bill) > left:
            break
        left -= total(bill)
        settled.append(take_payment(bill, paid))
    if settled and left <= 0:
        return settled[0]
    left = int(left) if left == int(left) else left
    bill = dict(paid, apartmentId=int(flat), societyId=society,
                advance=True, invoiceDate=paid["paidOn"], items=[{"description": "Advance", "amount": left, "units": 1, "unitPrice": left, "discount": 0,
                "sgst": 0, "cgst": 0, "igst": 0, "advAmount": 0, "manualDiscount": 0, "itemCount": 1}])
    store_detail(path.rpartition("/")[0], bill, ("bill", ["refunds", "partial"]), user)
    credit_advance(bill, left)
    restate(bill)
    return (settled or [bill])[0]


def credit_advance(bill, amount):
    """A paid advance bill (a received payment's rest, or an advance bill paid) is the flat's advance: in its advances
    (payments/summary's advances and remainingAdvances, payments/advance); its payable amount's advance stays 0."""
    flat = bill["apartmentId"]
    summary = objects.get("rest/apartments/%s/payments/summary" % flat, {})
    summary.update(advances=[bill] + summary.get("advances", []), remainingAdvances=summary.get("remainingAdvances", []) + [
        {"flatId": int(flat), "scheduleId": 0, "amount": amount, "discount": 0, "type": 0}])
    collections.setdefault("rest/apartments/%s/payments/advance" % flat, []).insert(0, bill)


def group_detail(group):
    """PaymentGroupDetail of a stored payment group: its child bills (of its flat), their total and their
    invoice numbers (limitedItems, six at most)."""
    bills = [(find("rest/apartments/%s/payments/%s" % (group.get("apartmentId"), i)) or {}).get("bill")
             for i in group.get("childPayments") or []]
    bills = [b for b in bills if b]
    amount = sum(total(b) for b in bills)
    return {"group": group, "bills": bills, "amount": amount, "adjustedAmount": 0, "payableAmount": amount,
            "itemCount": len(bills), "limitedItems": [b.get("invoiceNumber") or "Bill %s" % b["id"] for b in bills][:6]}


def midnight(ms, zone):
    """The start, in the time zone, of the day that holds the date (epoch milliseconds)."""
    return datetime.datetime.fromtimestamp(ms / 1000, zone).replace(hour=0, minute=0, second=0, microsecond=0)


def week_slots(facility, day, zone, user=None):
    """The week (Monday first) of a facility's slots that holds the day: each day cut into slots of
    its slotMinutes, not bookable within its non-bookable slots, with the bookings made in them; a
    slot holding a booking of the signed-in user has userBooked and that booking as userBooking."""
    local = midnight(day, zone)
    monday = local - datetime.timedelta(days=local.weekday())
    size = facility.get("slotMinutes") or 1440
    society = facility.get("societyId")
    bookings = collections.get("rest/societies/%s/facility/%s/booking" % (society, facility["id"]), [])
    week = []
    for d in range(7):
        slots = []
        for n in range(1440 // size):
            start = monday + datetime.timedelta(days=d, minutes=n * size)
            begin, end = int(start.timestamp() * 1000), int(start.timestamp() * 1000) + size * 60000 - 1000
            last = n * size + size - 1
            closed = any(c.get("startHour", 0) * 60 + c.get("startMinutes", 0) <= n * size
                         and last <= c.get("endHour", 0) * 60 + c.get("endMinutes", 0) for c in facility.get("slots") or [])
            booked = [b for b in bookings if b.get("startTime", 0) <= end and b.get("endTime", 0) >= begin]
            mine = [b for b in booked if user and b.get("userId") == user["id"]]
            slots.append({"time": start.strftime("%I:%M %p"), "startTime": begin, "endTime": end, "minutes": size,
                          "startHour": n * size // 60, "startMinutes": n * size % 60, "endHour": last // 60, "endMinutes": last % 60,
                          "bookable": not closed, "bookableMinutes": 0 if closed else size, "booked": bool(booked),
                          "bookings": booked, "bookedCount": len(booked), "purposeCode": 1 if closed else 2 if booked else 0,
                          "statusCode": 0, "facilityId": facility["id"],
                          "userBooked": bool(mine), "userBooking": mine[0] if mine else None})
        week.append(slots)
    return week


def own_lists(path, item):
    """A new order or journal entry (OWN_LISTS) holds its own lists, empty until they are filled:
    its attachments, also answered at ITEM/attachments, and an order's approvers."""
    item["attachments"] = item.get("attachments") or []
    collections.setdefault("%s/%s/attachments" % (path, item["id"]), [])
    if path.endswith("/orders"):
        item["approvers"] = item.get("approvers") or []
        number_payments(item)


def number_payments(order):
    """An order's payments saved without an id (POST or PUT of the order) get theirs, which their vouchers name."""
    for payment in order.get("payments") or []:
        payment["id"] = payment.get("id") or new_id()


def drop_attachments(path, item):
    """A PUT of an order or journal entry (OWN_LISTS) whose attachments list lost a file drops that file from
    ITEM/attachments and its stored paths (ITEM/attachments/FILE, and ITEM/attachment and ITEM/file where they hold it)."""
    old = next((i for i in collections.get(path, []) if isinstance(i, dict) and i.get("id") == item.get("id")), {})
    target = "%s/%s" % (path, item.get("id"))
    for gone in set(old.get("attachments") or []) - set(item.get("attachments") or []):
        collections[target + "/attachments"] = [f for f in collections.get(target + "/attachments", []) if f.get("id") != gone]
        file = files.pop("%s/attachments/%s" % (target, gone), None)
        for key in (target + "/attachment", target + "/file"):
            if file is not None and files.get(key) is file:
                del files[key]


def decide_order(path, query, user):
    """A decision on an order (GET .../purchase/orders/ID/approve?approved=&comment=) is recorded
    among its approvers as the signed-in user's, in place of her earlier one; a pending or decided
    order is then approved (1) or rejected (3) once its approvals or rejections reach those that
    the society's bill settings require (expenseApproval, at least one), else pending (0)."""
    order = find(path.rpartition("/")[0])
    approved = query.get("approved", ["false"])[0] == "true"
    order["approvers"] = [a for a in order.get("approvers") or [] if a.get("userId") != user["id"]] + [
        {"expenseId": order["id"], "userId": user["id"], "userName": user["name"], "approved": approved,
         "comment": query.get("comment", [""])[0], "addedOn": int(time.time() * 1000)}]
    need = max(1, (objects.get("rest/societies/%s/settings/bill" % path.split("/")[2]) or {}).get("expenseApproval") or 0)
    if order.get("status") in (0, 1, 2, 3):
        order["status"] = next((s for s, yes in ((1, True), (3, False))
                                if sum(a["approved"] == yes for a in order["approvers"]) >= need), 0)
    return stamp(order, dict(order))


def book(path, booking):
    """A new facility booking gets its flat's short name, its user's name and the booking date, and
    is listed in the user's bookings (facility/0/user/ID/booking) and the society's (facility/bookings)."""
    society = path.split("/")[2]
    booking.update(flatShortName=(find("rest/apartments/%s" % booking.get("apartmentId")) or {}).get("shortName"),
                   userName=(find("rest/users/%s" % booking.get("userId")) or {}).get("name"),
                   bookingDate=int(time.time() * 1000))
    for key in ("rest/societies/%s/facility/0/user/%s/booking" % (society, booking.get("userId")),
                "rest/societies/%s/facility/bookings" % society):
        collections.setdefault(key, []).append(booking)


def drop_bookings(path, field="facilityId"):
    """A facility deleted (DELETE rest/societies/ID/facility/ID) takes its bookings with it, and a booking deleted
    (.../facility/ID/booking/ID, field "id") leaves, from every booking list of its society: the facility's own,
    the society's facility/bookings, its users' facility/0/user/ID/booking."""
    society, gone = path.split("/")[2], int(path.rpartition("/")[2])
    for key in [k for k in collections if k.startswith("rest/societies/%s/facility/" % society) and k.rstrip("s").endswith("/booking")]:
        collections[key] = [b for b in collections[key] if not (isinstance(b, dict) and b.get(field) == gone)]


def add_flat(flat, user):
    """A flat added (POST rest/apartments/add) is stored at rest/apartments/ID, named by its flatNo
    (shortName, and longName "Flat FLATNO", as the stored flats are), its lists (tags, attributes)
    empty, with its summary, bills summary and payable amount (no members, dues or items yet), its
    attributes (the society's global attributes), empty lists where the other flats hold lists, and
    in the society's flat lists (apartments, directory, tree, public)."""
    flat["id"] = new_id()
    flat.update(shortName=flat.get("flatNo"), longName="Flat %s" % flat.get("flatNo"))
    society = "rest/societies/%s/" % flat.get("societyId")
    owned(society + "apartments", flat, user)
    stamp(flat, like=collections.get(society + "apartments", []))
    for other in collections.get(society + "apartments", []):
        flat.update({k: [] for k, v in other.items() if isinstance(v, list) and flat.get(k) is None})
    path = "rest/apartments/%s" % flat["id"]
    objects[path] = flat
    for key in list(collections):
        sub = re.fullmatch(r"rest/apartments/\d+/(.+)", key)
        if sub and path + "/" + sub.group(1) not in collections:
            collections[path + "/" + sub.group(1)] = []
    collections[path + "/attributes"] = [dict(a) for a in collections.get(society + "attributes/global", [])]
    objects[path + "/summary"] = {"apartment": flat, "tenantCount": 0, "managerCount": 0, "staffCount": 0, "visitorCount": 0,
                                  "ownerCount": 0, "vehicles": 0, "documents": 0, "parking": "", "isResident": False, "dues": 0}
    objects[path + "/payments/summary"] = {"history": [], "remainingAdvances": [], "totalDues": 0, "adjustableAdvances": 0,
                                           "pending": [], "discounts": [], "advances": []}
    objects[path + "/payments/payable/v2"] = dict.fromkeys(("pending", "advance", "latePayment", "advancePerInstance", "advanceNoDisc",
                                                            "pendingNoDisc", "latePaymentNoDisc", "totalPending"), 0)
    collections.setdefault(society + "apartments", []).append(flat)
    collections.setdefault(society + "apartments/directory", []).append(
        {"apartment": flat, "members": [], "ownerId": 0, "photoTag": 0, "tags": []})
    objects.setdefault(society + "apartments/tree", {"nodes": [], "apartments": []})["apartments"].append(flat)
    collections.setdefault(society + "apartments/public", []).append({"id": flat["id"], "name": flat.get("shortName")})
    return flat


def request_join(path, request, user):
    """A member request posted to rest/societies/ID/members/requests (Join Society) carries its
    requester and date from the signed-in user and its society's name; one that names no member is
    the user's own request to join (reason Self), for the user with the user's e-mail and mobile."""
    request.update(requestedBy=user["id"], requestedByName=user["name"], requestedOn=int(time.time() * 1000),
                   societyName=(find(path.rpartition("/members")[0]) or {}).get("name"), rejected=False)
    if not request.get("memberIdToManage") and not request.get("memberNameToManage"):
        request.update(reason="Self", memberIdToManage=user["id"], memberNameToManage=user["name"],
                       memberEmailToManage=user.get("email"), memberMobile=user.get("mobile"))
    return add(path, request, user)


def handle_request(path, query, approved, user=None):
    """A member or flat document request approved (POST .../requests/ID) or rejected (DELETE) leaves
    its list; a document request's document gets the society's verification (Approved or Rejected)
    with the comment; an approved member request adds its member (approve_member)."""
    parent, _, request_id = path.rpartition("/")
    request = next((r for r in collections.get(parent, []) if str(r.get("id")) == request_id), None)
    if request is None:
        return None
    collections[parent].remove(request)
    if approved and parent.endswith("members/requests"):
        approve_member(parent.split("/")[2], request, user)
    document = "documentId" in request and find("rest/apartments/%s/documents/%s" % (request["apartmentId"], request["documentId"]))
    if document:
        comment = (query.get("comment") or [None])[0]
        stamp(document.update(societyVerificationStatus="Approved" if approved else "Rejected",
                              societyVerificationComment=comment) or document, dict(document))
    return request


def pending(path, user):
    """SocietyRequests of a society (GET rest/societies/ID/requests): its member requests
    (manageMember), the signed-in user's own requests to join a society
    (pendingJoinRequests), its flat document requests (documentVerification) and its bills awaiting
    verification (paymentVerification, status 2, those of a payment group aside) and its payment groups
    awaiting verification (paymentGroups, PaymentGroupDetail), with hasMessage where any list holds one
    (not include, nor the user's own bills, userPayments)."""
    society = path.split("/")[2]
    answer = dict(objects[path])
    bills = [d["bill"] for k, d in objects.items() if re.fullmatch(r"rest/apartments/\d+/payments/\d+", k)
             and isinstance(d, dict) and isinstance(d.get("bill"), dict)]
    answer.update(manageMember=list(collections.get("rest/societies/%s/members/requests" % society, [])),
                  pendingJoinRequests=[r for key in like(path[:-len("requests")] + "members/requests") for r in collections.get(key, [])
                                       if r.get("reason") == "Self" and user and r.get("requestedBy") == user["id"]],
                  documentVerification=list(collections.get("rest/societies/%s/apartments/documents/requests" % society, [])),
                  paymentVerification=[b for b in bills if str(b.get("societyId")) == society and b.get("status") == 2 and not b.get("paymentGroupId")],
                  paymentGroups=[group_detail(g) for g in collections.get(path[:-len("requests")] + "payments/group", []) if g.get("status") == 2])
    answer["hasMessage"] = any(v for k, v in answer.items() if isinstance(v, list) and k not in ("include", "userPayments"))
    return answer


def person(society, flat, user_id):
    """A member's name and details (the flat's short name, or the member's type in the society)
    from the stored members of the flat, or of the society where no flat is named."""
    members = collections.get("rest/apartments/%s/members" % flat if flat else "rest/societies/%s/members" % society, [])
    for member in members:
        if member["userInfo"]["id"] == user_id:
            name = (find("rest/apartments/%s" % flat) or {}).get("shortName") if flat else member["memberInfo"].get("memberType")
            return member["userInfo"]["name"], name
    return None, None


def start_call(path, descriptor, user):
    """An intercom call (DataCallDescriptor) is stored under intercom/ID, where the callee reads the
    caller's offer; its DataCall gets the id, the caller (the signed-in user) and both sides' names
    and details from the stored members."""
    call = descriptor.setdefault("call", {})
    society = path.split("/")[2]
    call.update(id=new_id(), callerId=user["id"], callerName=user["name"], societyId=int(society),
                calledOn=int(time.time() * 1000), state=0)
    call["callerDetails"] = person(society, call.get("callerFlatId"), user["id"])[1]
    call["receiverName"], call["receiverDetails"] = person(call.get("receiverSocietyId") or society,
                                                           call.get("receiverFlatId"), call.get("receiverId"))
    objects["rest/societies/%s/intercom/%s" % (society, call["id"])] = descriptor
    return call


def answer_call(path, descriptor):
    """A call's answer (POST .../intercom/CALLID/answer) puts the callee's descriptor in place of the
    offer at intercom/CALLID, where the caller reads it, and answers the DataCall, answered (1)."""
    stored = objects[path.rpartition("/")[0]]
    stored.update(descriptor=descriptor.get("descriptor"))
    stored["call"]["state"] = 1
    return stored["call"]


def in_day_book(entry):
    """A journal entry posted or updated (rest/accounting/journal/entry) is listed in its society's
    day book (societies/ID/accounts/journal) and in the entries of its two ledgers, and in no other
    ledger's (accounting/ledgers/ID/entries), and moves their balances (move_balances)."""
    move_balances(entry)
    for key in like("rest/accounting/ledgers/0/entries"):
        # The data file may hold a ledger's entries as an object: they become the list added to.
        items = objects.pop(key) if key in objects else collections[key]
        collections[key] = [i for i in items if i.get("id") != entry["id"]]
    for key in ["rest/societies/%s/accounts/journal" % entry.get("societyId")] + [
            "rest/accounting/ledgers/%s/entries" % entry.get(side) for side in ("ledgerDebit", "ledgerCredit")]:
        add(key, entry)


def send_sms(path, request, user):
    """An SMS sent (POST rest/societies/ID/sms) is listed in the society's SMS history (sms/history);
    it can't be sent from here, so its message and recipients are written to the log."""
    add(path + "/history", request, user)
    sys.stderr.write("rest-server: SMS to %s: %s\n" % (", ".join(r.get("name") or str(r.get("mobile")) for r in
                                                               request.get("recipients") or []), request.get("message")))
    return request


def add_society(society, user):
    """A society added (POST rest/societies) is stored at rest/societies/ID with its unique name
    (uniqueName: its name's first two words, as the stored societies', with its id where taken) and
    the signed-in user as its Admin, as the stored societies are for their admins: its member
    (members, members/UID, members/directory) with the permissions that the stored Admins hold, and
    in the user's societies (users/UID/societies), which the society picker lists."""
    society["id"] = new_id()
    slug = "-".join(re.findall(r"[a-z0-9]+", (society.get("name") or "").lower())[:2])
    society["uniqueName"] = slug if slug not in {s.get("uniqueName") for s in search_societies("")} else "%s-%s" % (slug, society["id"])
    owned("rest/societies/0", society, user)
    stamp(society, like=[objects[k] for k in like("rest/societies/0") if isinstance(objects.get(k), dict)])
    path = "rest/societies/%s" % society["id"]
    objects[path] = society
    admin = next(m for k in like(path + "/members") for m in collections.get(k, []) if m["memberInfo"].get("memberType") == "Admin")
    info = dict(admin["memberInfo"], userId=user["id"], societyId=society["id"], addedBy=user["id"], role="")
    info["permissions"] = dict(info["permissions"], userId=user["id"], societyId=society["id"], flatMemberType=None)
    member = stamp({"userInfo": find("rest/users/%s" % user["id"]), "memberInfo": info}, like=[admin["memberInfo"]])
    store_society_member(society["id"], member)
    collections.setdefault("rest/users/%s/societies" % user["id"], []).append(society)
    open_society(society, member, user)
    return society


def new_code():
    """A six-digit code of the kind sent by SMS or e-mail (a verification code, an OTP)."""
    return "%06d" % random.randrange(1000000)


def resend_code(login_id):
    """A verification code to resend (GET rest/public/registration/resend/LOGINID): it can't be
    sent by e-mail or SMS from here, so it is written to the log, and the answer says it was sent."""
    sys.stderr.write("rest-server: verification code for %s: %s\n" % (unquote(login_id), new_code()))
    return {"stateCode": OK, "tokens": {}}


def game(path, found, user):
    """A game (rest/societies/ID/games/GAME) with the signed-in user's best score and rank among
    the society's scores (score) and all societies' (score/global)."""
    found = dict(found)
    for scope, key in (("Society", path + "/score"), ("Global", path + "/score/global")):
        mine = [p for p in collections.get(key, []) if user and p.get("userId") == user["id"]]
        found["user%sScore" % scope], found["user%sRank" % scope] = (mine[0]["score"], mine[0]["rank"]) if mine else (0, 0)
    return found


def play(path, body, user):
    """A game play (POST rest/societies/ID/games/GAME) is the signed-in user's, with its date; it is
    kept in the society's scores (score) and in every society's global scores (score/global) where
    it beats the user's best there, each list holding a user's best play ranked by score (a timed
    game, scoringType 1, the lowest time first); it answers the game as a GET does."""
    society, game_id = path.split("/")[2], path.split("/")[4]
    timed = find(path).get("scoringType") == 1
    body.update(id=new_id(), userId=user["id"], userName=user["name"], gameId=int(game_id), societyId=int(society),
                societyName=find("rest/societies/" + society).get("name"), createdOn=int(time.time() * 1000))
    keys = {path + "/score", path + "/score/global"} | {
        k for k in collections if re.fullmatch(r"rest/societies/\d+/games/%s/score/global" % game_id, k)}
    for key in keys:
        items = collections.setdefault(key, [])
        old = [p for p in items if p.get("userId") == user["id"]]
        if old and (body["score"] >= old[0]["score"] if timed else body["score"] <= old[0]["score"]):
            continue
        items[:] = sorted([p for p in items if p not in old] + [dict(body)],
                          key=lambda p: (p["score"] if timed else -p["score"], p.get("createdOn") or 0))
        for n, p in enumerate(items):
            p["rank"] = n + 1
    return game(path, find(path), user)


def read_society_import(society, text, dial_code):
    """SocietyImportData of an uploaded society import file (the CSV of the stored template: Block,
    Flat, Floor, Area, Name, Mobile, Email, Type, Parking; a row per flat member): the blocks not
    stored yet, the new flats, their members (a stored user, rest/users/ID, where the mobile is known) and parking,
    with provisional ids, and a line in errors for each row it can't read."""
    data = {k: [] for k in ("users", "buildings", "apartments", "apartmentMembers", "societyMembers", "parkings", "errors")}
    blocks = {b[k]: b for b in collections.get("rest/societies/%s/buildings" % society, []) for k in ("name", "shortName") if b.get(k)}
    stored = {f.get("flatNo") for f in collections.get("rest/societies/%s/apartments" % society, [])}
    members = {m["userInfo"]["id"] for m in collections.get("rest/societies/%s/members" % society, [])}
    known = {"%s %s" % (u.get("dialCode"), u.get("mobile")): u for u in users + [objects[k] for k in like("rest/users/0") if isinstance(objects.get(k), dict)]}
    flats = {}
    for n, row in enumerate(csv.DictReader(io.StringIO(text)), 2):
        row = {k: (v or "").strip() for k, v in row.items() if k}
        flat_no, mobile = row.get("Flat"), re.sub(r"[ -]", "", row.get("Mobile", ""))
        if not flat_no or flat_no in stored:
            data["errors"].append("Row %d: %s" % (n, "flat %s is already in the society" % flat_no if flat_no else "no flat number"))
            continue
        if row.get("Name") and not re.fullmatch(r"\d{10}", mobile):
            data["errors"].append("Row %d: bad mobile '%s'" % (n, row.get("Mobile", "")))
            continue
        if not re.fullmatch(r"\d*", row.get("Floor", "")) or not re.fullmatch(r"(\d+(\.\d+)?)?", row.get("Area", "")):
            data["errors"].append("Row %d: bad floor '%s' or area '%s'" % (n, row.get("Floor", ""), row.get("Area", "")))
            continue
        block = blocks.get(row.get("Block"))
        if block is None and row.get("Block"):
            block = blocks[row["Block"]] = {"id": new_id(), "societyId": int(society), "name": row["Block"], "shortName": "",
                                             "floors": 0, "buildingNumber": len({b["id"] for b in blocks.values()}) + 1}
            data["buildings"].append(block)
        floor = int(row.get("Floor") or 0)
        if block in data["buildings"]:
            block["floors"] = max(block["floors"], floor)
        if flat_no not in flats:
            flats[flat_no] = {"id": new_id(), "flatNo": flat_no, "shortName": flat_no, "floorNo": floor, "societyId": int(society),
                              "buildingId": block["id"] if block else 0, "area": float(row.get("Area") or 0), "unitType": 0}
            data["apartments"].append({"flat": flats[flat_no], "tags": []})
        flat_id = flats[flat_no]["id"]
        if row.get("Parking"):
            data["parkings"].append({"id": new_id(), "slotNo": row["Parking"], "apartmentId": flat_id, "societyId": int(society)})
        if not row.get("Name"):
            continue
        user = known.get("%s %s" % (dial_code, mobile))
        if user is None:
            user = known["%s %s" % (dial_code, mobile)] = stamp({"id": new_id(), "name": row["Name"], "dialCode": dial_code,
                                                                  "mobile": mobile, "loginId": mobile, "email": row.get("Email") or None}, like=users)
        if user["id"] not in {u["id"] for u in data["users"]}:
            data["users"].append({k: v for k, v in user.items() if k != "password"})
        kind = "Tenant" if row.get("Type", "").lower() == "tenant" else "Owner"
        data["apartmentMembers"].append({"userId": user["id"], "apartmentId": flat_id, "memberType": kind,
                                         "forVisitor": True, "forInvoice": kind == "Owner"})
        if user["id"] not in members:
            members.add(user["id"])
            data["societyMembers"].append(resident(society, user["id"]))
    return data


def import_society(society, data, user):
    """Stores a confirmed SocietyImportData (POST rest/societies/ID/import as JSON) as the app's own
    additions are stored: its blocks in buildings, each flat as POST rest/apartments/add does, its
    members in the flat's members, the society's flat members, the flat's directory entry and
    summary and the society's members, and its parking; the provisional ids become stored ones."""
    base = "rest/societies/%s/" % society
    now = int(time.time() * 1000)
    ids = {}
    for block in data.get("buildings") or []:
        old = block.pop("id")
        ids[old] = add(base + "buildings", block, user)["id"]
    for item in data.get("apartments") or []:
        flat = item["flat"]
        old = flat.pop("id")
        flat["buildingId"] = ids.get(flat.get("buildingId"), flat.get("buildingId"))
        ids[old] = add_flat(dict(flat, societyId=int(society)), user)["id"]
    people = {u["id"]: u for u in data.get("users") or []}
    for member in data.get("apartmentMembers") or []:
        member.update(apartmentId=ids[member["apartmentId"]], addedBy=user and user["id"], addedDate=now, joinedOn=now)
        store_flat_member(society, {"userInfo": people[member["userId"]], "memberInfo": member})
    for member in data.get("societyMembers") or []:
        member.update(addedBy=user and user["id"], addedDate=now, modifiedDate=now)
        store_society_member(society, {"userInfo": people[member["userId"]], "memberInfo": member})
    for slot in data.get("parkings") or []:
        slot.pop("id")
        summary = objects["rest/apartments/%s/summary" % ids[slot["apartmentId"]]]
        summary["parking"] = ", ".join(filter(None, (summary["parking"], slot.get("slotNo"))))
        add(base + "parking", dict(slot, apartmentId=ids[slot["apartmentId"]]), user)
    return {"stateCode": OK, "tokens": {}}


def next_number(society, kind):
    """The society's next invoice or receipt number (kind "invoice" or "receipt") from its bill settings: the prefix,
    the next id (nextInvoiceId, nextReceiptId) in its digits and the suffix; the next id moves on."""
    settings = objects.setdefault("rest/societies/%s/settings/bill" % society, {})
    number = settings.get("next%sId" % kind.title()) or 1
    settings["next%sId" % kind.title()] = number + 1
    return "%s%0*d%s" % (settings.get(kind + "Prefix", ""), settings.get(kind + "Digits", 1), number, settings.get(kind + "Suffix", ""))


def run_import(path, run, user=None):
    """A payment import run (PATH/ID under .../import-config/ID/imports) reads its file (ITEM/file,
    rows "flat,amount") and makes one pending bill per row for the named flat of the society, with
    the run's invoice and due dates, the config's name as its item, the bill settings' next invoice
    number and pay modes and the flat's invoice member; each is stored as a bill detail, in the
    flat's pending bills (payments/summary), whence its dues (restate), and in the run's bills
    (ITEM/payments). The run ends Completed (5) with the number of bills as its message,
    or Stopped (4) naming a row's unknown flat (or bad amount)."""
    society, config_id = path.split("/")[2], int(path.split("/")[5])
    item = "%s/%s" % (path, run["id"])
    upload = files.get(item + "/file") or files.get(item + "/attachment") or {"bytes": b""}
    rows = [r for r in csv.reader(io.StringIO(upload["bytes"].decode("utf-8-sig"))) if len(r) >= 2]
    rows = rows[1:] if rows and not re.fullmatch(r"[\d.]+", rows[0][1].strip()) else rows
    flats = {f.get("flatNo"): f for f in collections.get("rest/societies/%s/apartments" % society, [])}
    config = next((c for c in collections.get("rest/societies/%s/payment/import-config" % society, []) if c["id"] == config_id), {})
    settings = objects.setdefault("rest/societies/%s/settings/bill" % society, {})
    now = int(time.time() * 1000)
    run.update(startedOn=run.get("startedOn") or now, paymentSettled=False)
    bad = ["No flat %s in the society" % r[0] if r[0].strip() not in flats else "Flat %s: the amount %s is not a number" % tuple(r[:2])
           for r in rows if r[0].strip() not in flats or not re.fullmatch(r"\d+(\.\d+)?", r[1].strip())]
    collections[item + "/payments"] = bills = []
    if bad:
        return run.update(jobStatus=4, message=bad[0], endedOn=run.get("endedOn") or now)
    for flat_no, amount in ((r[0].strip(), float(r[1])) for r in rows):
        flat = flats[flat_no]
        amount = int(amount) if amount == int(amount) else amount
        members = collections.get("rest/apartments/%s/members" % flat["id"], [])
        bill = {"version": 1, "instanceId": run["id"], "societyId": int(society), "flatSocietyId": int(society), "apartmentId": flat["id"],
                "invoiceNumber": next_number(society, "invoice"),
                "invoiceTo": next((m["userInfo"]["name"] for m in members if m["memberInfo"].get("forInvoice")), flat.get("longName")),
                "invoiceDate": run.get("invoiceDate"), "dueDate": run.get("dueDate"), "paymentFrequency": "Once",
                "allowPayModes": settings.get("allowPayModes", 7), "status": 0, "visibility": config.get("visibility", 0),
                "referenceId": run["id"], "refundedAmt": 0, "partialAmt": 0,
                "items": [{"description": config.get("name"), "amount": amount, "units": 1, "unitPrice": amount, "discount": 0,
                           "sgst": 0, "cgst": 0, "igst": 0, "advAmount": 0, "manualDiscount": 0, "itemCount": 1}]}
        bills.append(store_detail("rest/apartments/%s/payments" % flat["id"], bill, ("bill", ["refunds", "partial"]), user))
        summary = objects.setdefault("rest/apartments/%s/payments/summary" % flat["id"], {
            "history": [], "remainingAdvances": [], "totalDues": 0, "adjustableAdvances": 0, "pending": [], "discounts": [], "advances": []})
        summary["pending"].append(bill)
        restate(bill)
    run.update(jobStatus=5, message=str(len(bills)), endedOn=run.get("endedOn") or now)


# The visitor types that the visitor lists' type asks apart (Visitor.TYPE_STAFF, TYPE_MEMBER); any other is a visitor.
STAFF, MEMBER = 1, 6
# The OTP sent for each visitor (by id), which rest/visitor/ID/otp/verify checks.
otps = {}


def gate_of(society, user):
    """The name of the gate that the signed-in user keeps in the society (its gatekeepers), else the user's name."""
    gates = [g["name"] for g in collections.get("rest/societies/%s/gatekeepers" % society, []) if user and g.get("userId") == user["id"]]
    return gates[0] if gates else (user or {}).get("name")


def flat_name(flat):
    return (find("rest/apartments/%s" % flat) or {}).get("shortName") or ""


def relist(item, keys, append=True):
    """Puts the item in each list that keys name, in place of the one with its id, else (append) at the end."""
    for key in keys:
        items = collections.setdefault(key, [])
        n = next((n for n, i in enumerate(items) if isinstance(i, dict) and i.get("id") == item["id"]), len(items))
        items[n:n + 1] = [item] if n < len(items) or append else []
    return item


def keep_visitor(visitor):
    """Stores the visitor at rest/visitor (so rest/visitor/ID), in its society's visitors and, where it has
    flats, in the flats' (rest/users/0/societies/ID/visitor)."""
    society = visitor.get("societyId")
    return relist(visitor, ["rest/visitor", "rest/societies/%s/visitor" % society]
                  + ["rest/users/0/societies/%s/visitor" % society] * bool(visitor.get("flatIds")))


def send_otp(visitor):
    """Gives the visitor a new OTP; the SMS that would carry it can't be sent here, so it goes to the log."""
    otps[visitor["id"]] = new_code()
    visitor.update(otpSent=True, contactVerified=False)
    sys.stderr.write("rest-server: SMS to +%s %s: the OTP of visitor %s is %s\n"
                     % (visitor.get("dialCode"), visitor.get("mobile"), visitor["id"], otps[visitor["id"]]))


def add_visitor(visitor, user):
    """A visitor entered (POST rest/visitor): its id, entry time and gate (addedBy, addedByName), its flats'
    names and, for a visitor (not staff or a member, nor an expected one), an OTP where the gate settings
    have enableOtp and it has a mobile, and its flats' approval (forApproval) where they have enableApproval."""
    society = visitor.get("societyId")
    names = [flat_name(f) for f in visitor.get("flatIds") or []]
    visitor.update(id=new_id(), entryTime=int(time.time() * 1000), addedBy=(user or {}).get("id"), addedByName=gate_of(society, user),
                   flatId=(visitor.get("flatIds") or [0])[0], flatNo=(names or [None])[0], flatNos=", ".join(names), approvers=[])
    settings = objects.get("rest/societies/%s/gatekeepers/settings" % society) or {}
    if visitor.get("type") not in (STAFF, MEMBER) and not visitor.get("expectedId"):
        if settings.get("enableOtp") and visitor.get("mobile"):
            send_otp(visitor)
        visitor["forApproval"] = bool(settings.get("enableApproval") and names)
    return keep_visitor(visitor)


def update_visitor(visitor, user):
    """A visitor saved again (PUT rest/visitor): on its exit, the gate that let it out (exitBy, exitByName)."""
    if visitor.get("exitTime") and not visitor.get("exitBy"):
        visitor.update(exitBy=(user or {}).get("id"), exitByName=gate_of(visitor.get("societyId"), user))
    return keep_visitor(visitor)


def set_approver(visitor, flat, state, who, **more):
    """Records the flat's answer (a VisitorApprover state) among the visitor's approvers, one a flat; who is
    the (id, name) of the member it is for."""
    entry = dict(visitorId=visitor["id"], flatId=int(flat), flatNo=flat_name(flat), userId=who[0], userName=who[1], state=state, **more)
    visitor["approvers"] = [a for a in visitor.get("approvers") or [] if a.get("flatId") != int(flat)] + [entry]
    return keep_visitor(visitor)


def flat_person(visitor, flat):
    """The member a gate's action for the flat is for: the flat's approver, else its first member."""
    for a in visitor.get("approvers") or []:
        if a.get("flatId") == int(flat):
            return a.get("userId"), a.get("userName")
    members = collections.get("rest/apartments/%s/members" % flat) or [{"userInfo": {}}]
    return members[0]["userInfo"].get("id"), members[0]["userInfo"].get("name")


def keep_parcel(visitor, flat, user):
    """A parcel kept at the gate for the flat: a MemberParcel (rest/visitor/parcel/ID) with the OTP that the
    flat collects it with (the SMS can't be sent here: logged), and the flat's approver kept at gate (4)."""
    parcel = add("rest/visitor/parcel", {"flatId": int(flat), "flatSocietyId": visitor.get("societyId"), "flat": flat_name(flat),
                                         "societyId": visitor.get("societyId"), "receivedOn": int(time.time() * 1000), "addedBy": 0,
                                         "vendor": visitor.get("name"), "gateNo": visitor.get("entryGate") or 0, "visitorId": visitor["id"],
                                         "otp": new_code(), "pending": True}, user)
    sys.stderr.write("rest-server: SMS to flat %s: parcel %s kept at the gate, OTP %s\n" % (parcel["flat"], parcel["id"], parcel["otp"]))
    return set_approver(visitor, flat, 4, flat_person(visitor, flat), parcelId=parcel["id"])


def after_marker(items, query):
    """A page of a list: the count (all where 0) items after the one whose id is the marker (from the start where it is 0)."""
    ids = [i.get("id") for i in items]
    marker, count = int(query.get("marker") or 0), int(query.get("count") or 0) or len(items)
    start = ids.index(marker) + 1 if marker in ids else 0 if not marker else len(items)
    return items[start:start + count]


def visitor_list(m, query, user):
    """A society's visitors (rest/societies/ID/visitor) or its flats' (rest/users/0/societies/ID/visitor,
    flatId): newest first; type 1 asks the staff, 6 the members and any other the visitors (neither), all of
    them where the register (inOnly false) asks type -1; inOnly those inside (no exitTime)."""
    items, kind, inside = collections.get(m[0]), int(query.get("type", -1)), query.get("inOnly") == "true"
    if items is None:
        return None
    if inside or kind >= 0:
        items = [v for v in items if (v.get("type") if v.get("type") in (STAFF, MEMBER) else 0) == (kind if kind in (STAFF, MEMBER) else 0)]
    items = [v for v in items if not (inside and v.get("exitTime")) and int(query.get("flatId") or 0) in [0] + (v.get("flatIds") or [])]
    return 200, after_marker(sorted(items, key=lambda v: v.get("entryTime") or 0, reverse=True), query)


def verify_otp(m, query, user):
    """rest/visitor/ID/otp/verify?otp=: the visitor, contactVerified, where the OTP is the one sent, else 50007."""
    visitor = find("rest/visitor/" + m[1])
    if visitor and otps.get(visitor["id"]) != query.get("otp"):
        return 400, error(50007, "Invalid OTP")
    return visitor and (200, keep_visitor(dict(visitor, contactVerified=True)))


def resend_otp(m, query, user):
    """rest/visitor/ID/otp/resend: a new OTP for the visitor."""
    visitor = find("rest/visitor/" + m[1])
    if visitor:
        send_otp(visitor)
        keep_visitor(visitor)
        return 200, {"stateCode": OK, "tokens": {}}


def approve_visitor(m, query, user):
    """rest/visitor/ID/approve?flatId=&state=: the flat's decision by the signed-in user."""
    visitor = find("rest/visitor/" + m[1])
    return visitor and (200, set_approver(visitor, query.get("flatId"), int(query.get("state")), (user["id"], user["name"])))


def keep_at_gate(m, query, user):
    """rest/visitor/ID/parcel/keepAtGate keeps its parcel at the gate for each of its flats,
    rest/visitor/ID/flat/FLAT/keepAtGate for that flat."""
    visitor = find("rest/visitor/" + m[1])
    for flat in ([m[2]] if m[2] else visitor.get("flatIds") or []) if visitor else []:
        keep_parcel(visitor, flat, user)
    return visitor and (200, visitor)


def reject_at_gate(m, query, user):
    """rest/visitor/ID/flat/FLAT/rejectAtGate: the gate's refusal to keep the flat's parcel (5)."""
    visitor = find("rest/visitor/" + m[1])
    return visitor and (200, set_approver(visitor, m[2], 5, flat_person(visitor, m[2])))


def member_inside(society, user_id):
    """Whether the member's last passage in the society's member register is an entry."""
    entries = [e for e in collections.get("rest/societies/%s/visitor/member-register" % society, []) if e.get("userId") == user_id]
    return bool(entries) and (entries[0].get("inTime") or 0) > (entries[0].get("outTime") or 0)


def member_flats(society, user_id):
    """The member's entries among the society's flat members (rest/societies/ID/apartments/members), one a flat."""
    return [f for f in collections.get("rest/societies/%s/apartments/members" % society, []) if f["userInfo"]["id"] == user_id]


def pass_member(society, user_id, direction, gate):
    """A member's passage at the gate (direction in or out): a MemberGateEntry with the member's flats and type
    (the society's flat members), added at the top of the society's member register."""
    flats = member_flats(society, user_id)
    people = flats + [p for p in collections.get("rest/societies/%s/members" % society, []) if p["userInfo"]["id"] == user_id]
    if not people:
        return None
    now, into, ids = int(time.time() * 1000), direction == "in", [f["memberInfo"]["apartmentId"] for f in flats]
    entry = {"id": new_id(), "societyId": int(society), "userId": user_id, "flatIds": ids, "flatsNo": ", ".join(flat_name(i) for i in ids),
             "name": people[0]["userInfo"].get("name"), "memberType": flats[0]["memberInfo"]["memberType"] if flats else None,
             "subType": 0, "inGate": int(gate or 0) * into, "outGate": int(gate or 0) * (not into), "inTime": now if into else None,
             "outTime": None if into else now, "etag": people[0]["userInfo"].get("modifiedOn") or 0}
    collections.setdefault("rest/societies/%s/visitor/member-register" % society, []).insert(0, entry)
    return entry


def member_gate(m, query, user):
    """rest/societies/ID/visitor/member?userId=&type=in|out&gateNo=: the member's passage."""
    entry = pass_member(m[1], int(query.get("userId") or 0), query.get("type"), query.get("gateNo"))
    return entry and (200, entry)


def member_register(m, query, user):
    items = collections.get(m[0])
    return items is not None and (200, after_marker(items, query)) or None


def search_context(m, query, user):
    """rest/societies/ID/visitor/find/context/new?queryText=: a VisitorSearchResult of the society's expected
    visitor whose code (visitorOtp) or mobile is the text, as the new visitor to enter, or of the member whose
    mobile it is, with the member's passage (out where inside, else in); 10003 where none is."""
    society, text = int(m[1]), query.get("queryText")
    for key, items in collections.items():
        for e in items if key.endswith("visitor/expected") else []:
            if e.get("societyId") == society and text in (e.get("visitorOtp"), e.get("mobile")):
                visitor = {k: e.get(k) for k in ("name", "dialCode", "mobile", "address", "purpose", "type", "vendorType", "visitorPhoto")}
                return 200, {"type": 0, "visitor": dict(visitor, id=0, societyId=society, expectedId=e["id"], flatIds=[e["flatId"]], flatId=e["flatId"],
                                                         flatNo=e.get("flatShortName"), photoSrcType=2, photoSrcId=e["id"], contactVerified=True, approvers=[])}
    for member in collections.get("rest/societies/%s/members" % society, []):
        if text == member["userInfo"].get("mobile"):
            user_id = member["userInfo"]["id"]
            return 200, {"type": 1, "member": pass_member(society, user_id, "out" if member_inside(society, user_id) else "in", query.get("gateNo"))}
    return 404, error(10003, "No expected visitor or member has the code or mobile " + str(text))


def uploaded(query):
    """The bytes of the files uploaded to the file cache that the request names (cacheId), taken from it."""
    cache = "rest/file/cache/%s/attachments" % query.get("cacheId")
    taken = [files.pop("%s/%s" % (cache, i["id"]), {}).get("bytes") for i in collections.get(cache, [])]
    if cache in collections:
        collections[cache] = []
    return [b for b in taken if b]


def staff_visit(society, query, enrolled):
    """The society's staff member one of whose enrolled files (enrolled(staff) names their paths) has the bytes
    of an upload: their stay inside (a staff visitor with no exitTime), else a new staff entry (id 0) made
    from them as the gate makes one. None where no staff member's file matches."""
    taken = uploaded(query)
    for staff in collections.get("rest/societies/%s/staff" % society, []):
        if not any(files.get(path, {}).get("bytes") in taken for path in enrolled(staff)):
            continue
        for v in collections.get("rest/societies/%s/visitor" % society, []):
            if v.get("type") == STAFF and v.get("visitorId") == staff["id"] and not v.get("exitTime"):
                return v
        flats = collections.get("rest/societies/%s/staff/%s/flats" % (society, staff["id"]), [])
        return {"id": 0, "societyId": int(society), "type": STAFF, "visitorId": staff["id"], "name": staff.get("name"),
                "dialCode": staff.get("dialCode"), "mobile": staff.get("mobile"), "address": staff.get("address"),
                "visitorPhoto": staff.get("photo") or 0, "photoSrcType": 1, "photoSrcId": staff["id"], "purpose": "Society Staff",
                "otherInfo": staff.get("empId"), "flatIds": [f["id"] for f in flats], "approvers": []}
    return None


def by_fingerprint(m, query, user):
    """rest/visitor/fingerPrint?societyId=&cacheId=: the staff member whose enrolled fingerprint
    (STAFF/fingerprints/FILE) has the upload's bytes (a matcher can't be had here), their exit recorded where
    they are inside, else their entry; 10003 where none has."""
    society = query.get("societyId")
    visit = staff_visit(society, query, lambda s: [k for k in files if k.startswith("rest/societies/%s/staff/%s/fingerprints/" % (society, s["id"]))])
    if visit is None:
        return 404, error(10003, "No staff member's fingerprint matches")
    if visit["id"]:
        return 200, update_visitor(dict(visit, exitTime=int(time.time() * 1000), exitGate=int(query.get("exitGate") or 0)), user)
    return 200, add_visitor(dict(visit, fingerprint=True, entryGate=int(query.get("entryGate") or 0)), user)


def by_face(m, query, user):
    """rest/visitor/faceRecognition/search?societyId=&cacheId=: the staff member whose photo (rest/staff/ID/image)
    has the upload's bytes, as their stay inside or a new entry for the gate to confirm; 10003 where none has."""
    visit = staff_visit(query.get("societyId"), query, lambda s: ["rest/staff/%s/image" % s["id"]])
    return (200, visit) if visit else (404, error(10003, "No staff member's photo matches"))


def staff_photo(path, query, info):
    """A staff photo uploaded (POST rest/staff/ID/image?societyId=) is the staff member's photo: its file id (the
    FileInfo's) in their photo (each stored copy, staff_copies), which the staff screen reads to show it; an ID proof
    (.../id-proof) their idProof, not yet approved."""
    for staff in staff_copies((query.get("societyId") or ["0"])[0], path.split("/")[2]):
        staff.update({"idProof": info["id"], "idApproved": False} if path.endswith("id-proof") else {"photo": info["id"]})
        stamp(staff, dict(staff))


# The gate's GETs that a server computes (VisitorService): pattern, rule(match, query, user) -> (status, body).
GATE_GETS = ((r"rest/visitor/(\d+)/otp/verify", verify_otp), (r"rest/visitor/(\d+)/otp/resend", resend_otp),
             (r"rest/visitor/(\d+)/approve", approve_visitor),
             (r"rest/visitor/(\d+)/(?:parcel|flat/(\d+))/keepAtGate", keep_at_gate),
             (r"rest/visitor/(\d+)/flat/(\d+)/rejectAtGate", reject_at_gate),
             (r"rest/(?:societies|users/0/societies)/(\d+)/visitor", visitor_list),
             (r"rest/societies/(\d+)/visitor/member-register", member_register),
             (r"rest/societies/(\d+)/visitor/find/context/new", search_context),
             (r"rest/societies/(\d+)/visitor/member", member_gate),
             (r"rest/visitor/fingerPrint", by_fingerprint), (r"rest/visitor/faceRecognition/search", by_face))


def gate_get(path, query, user, zone):
    """The answer (status, body) of a gate GET (GATE_GETS), 404 where its item isn't stored; None for other paths. The
    rule's query also holds the app's time zone (Handler._zone) as x-timezone-id."""
    for pattern, rule in GATE_GETS:
        match = re.fullmatch(pattern, path)
        if match:
            return rule(match, {**{k: v[0] for k, v in query.items()}, "x-timezone-id": zone}, user) or (404, error(404, "Not found: " + path))
    return None


def enrol(query, path, staff):
    """A staff member saved with fingerprints=CACHE (StaffApi.createStaff, updateStaff): the files uploaded to
    that cache are their enrolled fingerprints (rest/societies/ID/staff/STAFF/fingerprints/FILE)."""
    cache = "rest/file/cache/%s/attachments" % (query.get("fingerprints") or ["0"])[0]
    for info in collections.get(cache, []):
        files["%s/%s/fingerprints/%s" % (path, staff["id"], info["id"])] = files.pop("%s/%s" % (cache, info["id"]))
    if cache in collections:
        collections[cache] = []


def add_ticket(path, ticket):
    """A ticket posted to rest/societies/ID/helpdesk/tickets: numbered (ticketNo), with its flat's and member's
    names, stored at rest/helpdesk/tickets/ID with empty messages and attachments, and listed first (newest
    first) in the society's tickets and the poster's (.../tickets/my)."""
    ticket.update(ticketNo="T-%s" % ticket["id"], flatShortName=ticket.get("flatShortName") or flat_name(ticket.get("flatId")),
                  memberName=ticket.get("memberName") or person(path.split("/")[2], None, ticket.get("memberId"))[0])
    objects["rest/helpdesk/tickets/%s" % ticket["id"]] = ticket
    collections.update({"rest/helpdesk/tickets/%s/%s" % (ticket["id"], n): [] for n in ("messages", "attachments")})
    for key in (path, path + "/my"):
        collections[key] = [ticket] + [t for t in collections.get(key, []) if t.get("id") != ticket["id"]]


def manages(society, user):
    """Whether the signed-in user is the society's Admin or Manager (its stored members)."""
    return any(m["memberInfo"].get("memberType") in ("Admin", "Manager") for m in collections.get("rest/societies/%s/members" % society, [])
               if user and m["userInfo"]["id"] == user["id"])


def restate(bill):
    """The dues of a bill's flat from its pending bills (payments/summary's pending, status 0 or 4): the summary's
    totalDues, the flat summary's dues, its payable amount (payments/payable/v2) and its row in the society's
    pending flats (payments/pending/summary: total, the flat's advances (the summary's remainingAdvances, their
    amounts and discounts), payable past them, billCount and lastBillId; none where it owes none)."""
    flat = "rest/apartments/%s" % bill.get("apartmentId")
    due = [b for b in objects[flat + "/payments/summary"]["pending"] if b.get("status") in (0, 4)]
    amount = sum(total(b) for b in due)
    amount = objects[flat + "/payments/summary"]["totalDues"] = int(amount) if amount == int(amount) else amount
    objects.get(flat + "/summary", {})["dues"] = amount
    payable = objects.get(flat + "/payments/payable/v2", {})
    payable.update(pending=amount, pendingNoDisc=amount, totalPending=amount + (payable.get("latePayment") or 0))
    rows = collections.setdefault("rest/societies/%s/payments/pending/summary" % bill.get("societyId"), [])
    row = next((r for r in rows if r["apartment"]["id"] == bill.get("apartmentId")), None) or {"apartment": find(flat), "advances": 0}
    credit = sum((a.get("amount") or 0) + (a.get("discount") or 0) for a in objects[flat + "/payments/summary"].get("remainingAdvances") or [])
    row.update(total=amount, advances=credit, payable=amount - credit, billCount=len(due),
               lastBillId=due[-1]["id"] if due else 0)
    if row not in rows:
        rows.append(row)
    if not due:
        rows.remove(row)


def take_payment(bill, paid):
    """A bill takes a payment (its payment fields, paid 3 or awaiting verification 2): among its flat's pending
    bills (payments/summary) it shows so, or, paid, it moves to the flat's paid bills (history, payments/completed),
    an advance bill to its advances (credit_advance); its flat's dues are restated."""
    stamp(bill.update(paid) or bill, dict(bill))
    flat = "rest/apartments/%s/payments/" % bill.get("apartmentId")
    summary = objects.get(flat + "summary")
    if summary:
        if bill.get("advance") and bill["status"] == 3:
            credit_advance(bill, total(bill))
        else:
            summary["pending"] = [bill if b.get("id") == bill["id"] else b for b in summary["pending"] if b.get("id") != bill["id"] or bill["status"] != 3]
            for key, items in (("history", summary), ("completed", collections)):
                items[key] = [bill] * (bill["status"] == 3) + [b for b in items.get(key, []) if b.get("id") != bill["id"]]
        restate(bill)
    return bill


def bill_added(bill):
    """A bill added for a flat (POST rest/apartments/ID/payments) gets, as an import run's do, the pay modes of its
    society's bill settings (allowPayModes) and, where it has none, its next invoice number (next_number; an advance
    none where the settings have noInvoiceAdvance). A pending one (not an advance) is among the flat's pending bills
    (payments/summary) and counts in its dues (restate)."""
    society = (objects.get("rest/apartments/%s" % bill.get("apartmentId")) or {}).get("societyId")
    settings = objects.get("rest/societies/%s/settings/bill" % society, {})
    bill["allowPayModes"] = settings.get("allowPayModes", 7)
    if not bill.get("invoiceNumber") and not (bill.get("advance") and settings.get("noInvoiceAdvance")):
        bill["invoiceNumber"] = next_number(society, "invoice")
    summary = objects.get("rest/apartments/%s/payments/summary" % bill.get("apartmentId"))
    if summary and not bill.get("advance") and bill.get("status", 0) in (0, 4):
        summary["pending"].append(bill)
        restate(bill)


def pay_group(path, group, user):
    """A payment recorded for a payment group (PUT rest/societies/ID/payments/group/ID with status 2 or 3): as
    pay/manual for one bill, the group and those of its bills not yet paid take it, paid (3) where the signed-in
    user is the society's Admin or Manager, else awaiting verification (2), each bill marked with its group; paid, the
    group gets its receipt number where it has none (next_number)."""
    if group.get("status") in (2, 3):
        group["status"] = 3 if manages(path.split("/")[2], user) else 2
        if group["status"] == 3 and not group.get("receiptNumber"):
            group["receiptNumber"] = next_number(path.split("/")[2], "receipt")
        paid = {k: group.get(k) for k in ("status", "paidOn", "paymentMode", "paidBy", "paidByName", "referenceNo", "bank",
                                          "accountNo", "receivedBankId", "receiptNumber")}
        for bill in group_detail(group)["bills"]:
            if bill.get("status") != 3:
                take_payment(bill, dict(paid, paymentGroupId=group["id"]))


def set_advances(path, buckets):
    """The advance buckets saved in the advance editor (POST rest/apartments/ID/payments/advances) are the flat's
    advances: its remaining advances (payments/summary) and so its row among the pending flats (restate), not its
    payable amount's advance (payments/payable/v2), the money paid ahead of its bills. It answers the buckets."""
    flat = objects["rest/apartments/%s" % path.split("/")[2]]
    objects["rest/apartments/%s/payments/summary" % flat["id"]]["remainingAdvances"] = buckets
    restate({"apartmentId": flat["id"], "societyId": flat["societyId"]})
    return buckets


def society_counts(m, query, user):
    """rest/societies/ID/dashboard/mobile/summary: the stored summary, its member and flat counts those of the
    society's stored members and flats."""
    summary = objects.get(m[0])
    if summary is not None:
        summary.update(memberCount=len(collections.get("rest/societies/%s/members" % m[1], [])),
                       flatCount=len(collections.get("rest/societies/%s/apartments" % m[1], [])))
    return summary and (200, summary)


def vehicles_of(society, owners):
    """The society's vehicles (SocietyVehicleDetails) whose vehicle's owner is one of the owners."""
    return [v for v in collections.get("rest/societies/%s/vehicles" % society, []) if v["vehicle"].get("ownerId") in owners]


def flat_users(flat):
    """The user ids of the flat's members."""
    return {e["memberInfo"]["userId"] for e in collections.get("rest/apartments/%s/members" % flat, [])}


def member_dues(m, query, user):
    """rest/societies/ID/members/UID/summary: the stored summary, its dues those of the member's flats (the society's
    flat members) from their pending bills (payments/summary's pending, status 0 or 4), its vehicles and first vehicle
    those the member owns among the society's."""
    summary = objects.get(m[0])
    flats = {f["memberInfo"]["apartmentId"] for f in member_flats(m[1], int(m[2]))}
    dues = sum(total(b) for f in flats for b in objects.get("rest/apartments/%s/payments/summary" % f, {}).get("pending", [])
               if b.get("status") in (0, 4))
    owned = vehicles_of(m[1], {int(m[2])})
    if summary is not None:
        summary.update(dues=int(dues) if dues == int(dues) else dues, vehicles=len(owned), firstVehicle=owned[0]["vehicle"] if owned else None)
    return summary and (200, summary)


def flat_parking(m, query, user):
    """rest/apartments/ID/summary: the stored summary, its parking the slot numbers of the flat's slots among its
    society's parking (rest/societies/ID/parking), as they are added and deleted, and its vehicles the count of those
    its members own among the society's."""
    summary = objects.get(m[0])
    if isinstance(summary, dict) and "apartment" in summary:
        slots = collections.get("rest/societies/%s/parking" % summary["apartment"]["societyId"], [])
        summary["parking"] = ", ".join(p["slotNo"] for p in slots if p.get("apartmentId") == int(m[1]) and p.get("slotNo"))
        summary["vehicles"] = len(vehicles_of(summary["apartment"]["societyId"], flat_users(m[1])))
    return summary and (200, summary)


GATE_GETS += ((r"rest/societies/(\d+)/dashboard/mobile/summary", society_counts),
              (r"rest/societies/(\d+)/members/(\d+)/summary", member_dues), (r"rest/apartments/(\d+)/summary", flat_parking))


def move_balances(entry):
    """A journal entry posted or changed moves its ledgers' balances from the stored figures, a changed one first
    undoing its old amount (its copy in the day book): the debit ledger's debit and the credit ledger's credit in
    their balance (accounting/ledgers/ID/balance), the period end of balance/compute and the society's ledger and
    closing balances (a zero balance begun where a ledger has none), and the society's accounts summary: cash in
    hand and at bank (their ledgers' debit less credit, and totals), income (credit less debit of the ledgers
    under Income / Revenue, group 16) and expense (debit less credit under the expenses groups, 14 and 15)."""
    base = "rest/societies/%s/accounts/" % entry.get("societyId")
    old = next((e for e in collections.get(base + "journal", []) if e.get("id") == entry.get("id")), None)
    groups = {l["id"]: l.get("groupId") for l in collections.get(base + "ledgers", [])}
    parents = {g["id"]: g.get("parentId") for g in collections.get("rest/accounting/groups", [])}
    summary = (objects.get(base + "summary") or {}).get("accountsSummary") or {}
    year = (find(base + "year/0/config") or {}).get("financialYear")
    for e, sign in ((old, -1), (entry, 1)) if old else ((entry, 1),):
        for side, ledger in (("debit", e.get("ledgerDebit")), ("credit", e.get("ledgerCredit"))):
            amount = sign * (e.get("amount") or 0)
            zero = {"debit": 0, "credit": 0, "financialYear": year, "ledgerId": ledger, "folderId": 0, "openingBalance": 0}
            key = "rest/accounting/ledgers/%s/balance" % ledger
            moved = [objects.setdefault(key, dict(zero)), objects.setdefault(key + "/compute", [dict(zero), dict(zero)])[-1]]
            for name in ("ledgers/balance", "ledgers/closing-balance"):
                rows = collections.setdefault(base + name, [])
                moved += [b for b in rows if b.get("ledgerId") == ledger] or [rows.append(dict(zero)) or rows[-1]]
            for balance in moved:
                balance[side] += amount
            net, root = amount if side == "debit" else -amount, groups.get(ledger)
            while parents.get(root):
                root = parents[root]
            for kind, name in (("cashInHand", "cashTotal"), ("cashAtBank", "bankTotal")):
                for row in [r for r in summary.get(kind) or [] if r.get("ledgerId") == ledger]:
                    row["amount"] += net
                    summary[name] += net
            if root == 16:
                summary["actualIncomeCurrent"] = summary.get("actualIncomeCurrent", 0) - net
            elif root in (14, 15):
                summary["actualExpenseCurrent"] = summary.get("actualExpenseCurrent", 0) + net


# The months of a bill schedule's period by its frequency (PaymentFrequency), counted from January.
PERIOD_MONTHS = {"Monthly": 1, "BiMonthly": 2, "Quarterly": 3, "HalfYearly": 6, "Yearly": 12}


def instance_bills(path, found, instance, zone):
    """A bill schedule's bills of an instance (GET .../payment/schedules/ID/payments?instance=): those (as the
    flats' bills now stand) invoiced in the schedule's period that holds the instance's date, by its frequency:
    the day (Daily) or the months that PERIOD_MONTHS gives; a one-time schedule (Once) has one instance."""
    frequency = (find(path.rpartition("/")[0]) or {}).get("scheduleFrequency")

    def period(ms):
        day, months = datetime.datetime.fromtimestamp(ms / 1000, zone), PERIOD_MONTHS.get(frequency)
        return (day.year, (day.month - 1) // months) if months else day.date() if frequency == "Daily" else None
    bills = [(find("rest/apartments/%s/payments/%s" % (b.get("apartmentId"), b.get("id"))) or {}).get("bill") or b for b in found.get("payments") or []]
    return dict(found, payments=[b for b in bills if period(b.get("invoiceDate") or b.get("dueDate") or 0) == period(instance)])


def visitor_filter(m, query, user):
    """rest/societies/ID/visitor/filter?startDate=&endDate=&flatId=&blockId=&type=&name=&dialCode=&mobile=&exitStatus=:
    the society's visitors of every kind that entered in the period and match each condition given (flat or block 0,
    type -1, exitStatus any or none: any): the flat among theirs, a flat of theirs in the block, the type, the name
    holding the text (ignoring case), the mobile, inside (in: no exitTime) or gone (out); newest first."""
    items = collections.get("rest/societies/%s/visitor" % m[1])
    blocks = lambda v: {(find("rest/apartments/%s" % f) or {}).get("buildingId") for f in v.get("flatIds") or []}
    return items is not None and (200, sorted([
        v for v in items if within(v.get("entryTime"), query, "startDate", "endDate")
        and int(query.get("flatId") or 0) in [0] + (v.get("flatIds") or []) and int(query.get("blockId") or 0) in {0} | blocks(v)
        and int(query.get("type") or -1) in (-1, v.get("type") or 0) and (query.get("name") or "").lower() in (v.get("name") or "").lower()
        and (query.get("mobile"), int(query.get("dialCode") or 0)) in ((None, 0), (v.get("mobile"), v.get("dialCode")))
        and {"in": not v.get("exitTime"), "out": bool(v.get("exitTime"))}.get(query.get("exitStatus"), True)],
        key=lambda v: v.get("entryTime") or 0, reverse=True)) or None


def member_counts(m, query, user):
    """rest/societies/ID/visitor/member/counts: a ResourceState counting the society's members (and flat members) inside
    (their last passage in the member register an entry) and outside (the others)."""
    ids = {p["userInfo"]["id"] for key in ("members", "apartments/members") for p in collections.get("rest/societies/%s/%s" % (m[1], key), [])}
    inside = sum(member_inside(m[1], i) for i in ids)
    return 200, {"stateCode": OK, "tokens": {"inside": str(inside), "outside": str(len(ids) - inside)}}


def visit_photo(m, query, user):
    """rest/visitor/ID/image (and .../thumbnail)?srcType=&srcId= (else the visitor's own photoSrcType and photoSrcId): the
    photo of srcType 1 the staff member (rest/staff/SRC/image), 2 the expected visitor (rest/visitor/expected/SRC/image,
    else the photo uploaded with it: ITEM/attachment, or the file of its visitorPhoto), 0 the visitor (rest/visitor/ID/image,
    else ITEM/attachment)."""
    visitor = lookup("rest/visitor/" + m[1]) or {}
    kind, src = int(query.get("srcType") or visitor.get("photoSrcType") or 0), query.get("srcId") or visitor.get("photoSrcId")
    item = "rest/staff/%s" % src if kind == 1 else "rest/visitor/expected/%s" % src if kind == 2 else "rest/visitor/" + m[1]
    photo = files.get(item + "/image") or files.get(item + "/attachment")
    if kind == 2 and not photo:
        # An expected visitor saved with a photo names its upload's file cache (cacheId) and the file's id (visitorPhoto).
        ids = {str(e.get("visitorPhoto")) for k, items in collections.items() if k.endswith("visitor/expected") for e in items if str(e.get("id")) == str(src)}
        photo = next((f for k, f in files.items() if k.rpartition("/attachments/")[2] in ids - {"0", "None"}), None)
    return photo and (200, photo)


def find_visitors(m, query, user):
    """rest/societies/ID/visitor/find?type=&queryText= (the register's search on the server): the society's visitors of
    the kind the type asks (as its lists do) whose name, mobile or vehicle number holds the text, ignoring case."""
    text = (query.get("queryText") or "").lower()
    found = visitor_list(("rest/societies/%s/visitor" % m[1],), {"type": query.get("type", "-1")}, user)
    return found and (200, [v for v in found[1] if any(text in str(v.get(k) or "").lower() for k in ("name", "mobile", "vehicleNumber"))])


def find_quick(m, query, user):
    """rest/societies/ID/visitor/find/quick?dialCode=&mobile=: the society's latest visitor with that mobile."""
    return next(((200, v) for v in sorted(collections.get("rest/societies/%s/visitor" % m[1], []), key=lambda v: v.get("entryTime") or 0, reverse=True)
                 if v.get("mobile") == query.get("mobile") and str(v.get("dialCode")) == query.get("dialCode")), None)


def bill_filter(m, query, user):
    """rest/societies/ID/payments/filter?...: the society's bills (its flats' stored bill details as they stand), newest
    invoice first, that match each condition given: the invoice date from startDate to endDate, flatId, blockId (the
    flat's block), type (pending: status 0 or 4, pending-verification 2, paid 3, advance, refund: an amount refunded),
    paymentMode, scheduleId (the schedule's bills) or importConfigId (its runs' bills), tagId (a tag of the flat);
    recent=true names none."""
    soc, q = m[1], lambda k: query.get(k) or "0"
    ids = set()
    for key in [k for k in list(objects) + list(collections) if re.fullmatch(r"rest/societies/%s/payment/(schedules/%s|import-config/%s/imports/\d+)/payments" % (soc, q("scheduleId"), q("importConfigId")), k)]:
        ids |= {b["id"] for b in (objects.get(key) or {}).get("payments", []) + collections.get(key, [])}
    kinds = {"pending": lambda b: b.get("status") in (0, 4), "pending-verification": lambda b: b.get("status") == 2, "paid": lambda b: b.get("status") == 3,
             "advance": lambda b: b.get("advance"), "refund": lambda b: (b.get("refundedAmt") or 0) > 0}
    bills = []
    for key, detail in objects.items():
        bill = re.fullmatch(r"rest/apartments/\d+/payments/\d+", key) and isinstance(detail, dict) and detail.get("bill")
        if not bill or str(bill.get("societyId")) != soc:
            continue
        flat = find("rest/apartments/%s" % key.split("/")[2]) or {}
        if within(bill.get("invoiceDate"), query, "startDate", "endDate") \
                and int(q("flatId")) in (0, bill.get("apartmentId")) and int(q("blockId")) in (0, flat.get("buildingId")) \
                and kinds.get(query.get("type"), bool)(bill) and query.get("paymentMode") in (None, bill.get("paymentMode")) \
                and (bill["id"] in ids or q("scheduleId") == q("importConfigId") == "0") and int(q("tagId")) in [0] + (flat.get("tags") or []):
            bills.append(bill)
    return 200, sorted(bills, key=lambda b: b.get("invoiceDate") or 0, reverse=True)


def add_expected(body, query, user):
    """Expected visitors saved (POST a list, PUT one, rest/visitor/expected?cacheId=): a new one gets its id, author and
    entry code (visitorOtp); each is kept at rest/visitor/expected and in its society's list
    (rest/users/0/societies/ID/visitor/expected), with its photo (the cache file of its visitorPhoto id) at ITEM/image."""
    cache = "rest/file/cache/%s/attachments" % (query.get("cacheId") or ["0"])[0]
    for item in body if isinstance(body, list) else [body]:
        item["visitorOtp"] = item.get("visitorOtp") or new_code()
        add("rest/visitor/expected", item, user)
        if photo := files.pop("%s/%s" % (cache, item.get("visitorPhoto")), None):
            files["rest/visitor/expected/%s/image" % item["id"]] = photo
        relist(item, ["rest/users/0/societies/%s/visitor/expected" % item.get("societyId")])
    if cache in collections:
        collections[cache] = []  # its files are taken, as take_cache leaves none for a PUT to move again
    return body


def notice_page(m, query, user):
    """rest/societies/ID/notices?filter=&fromDate=&toDate=&timestampMarker=&count=: the society's notices newest first (by
    modifiedDate), before the marker (0 from the newest), added within fromDate to toDate (0 open), whose subject or
    message holds the filter, ignoring case; count at most."""
    marker = int(query.get("timestampMarker") or 0)
    text = (query.get("filter") or "").lower()
    notices = sorted(collections.get("rest/societies/%s/notices" % m[1], []), key=lambda n: n.get("modifiedDate") or 0, reverse=True)
    return 200, [n for n in notices if (not marker or (n.get("modifiedDate") or 0) < marker) and within(n.get("addedDate"), query, "fromDate", "toDate")
                 and text in ("%s %s" % (n.get("subject"), n.get("message"))).lower()][:int(query.get("count") or 0) or None]


def vote(path, response, user):
    """A poll response (POST rest/societies/ID/polls/response): the signed-in user's, with its date, in place of her
    earlier one in the poll's responses (POLL/responses); its options' votes and shares move from her old choices to
    the new, in the society's polls lists."""
    polls = path.rsplit("/", 1)[0]
    responses = collections.setdefault("%s/%s/responses" % (polls, response.get("pollId")), [])
    old = next((r for r in responses if r.get("userId") == user["id"]), {})
    response.update(id=old.get("id") or new_id(), userId=user["id"], votedOn=int(time.time() * 1000))
    responses[:] = [r for r in responses if r is not old] + [response]
    for key in (polls, polls + "/my"):
        for poll in [p for p in collections.get(key, []) if p.get("id") == response.get("pollId")]:
            for option in poll.get("options") or []:
                option["votes"] = (option.get("votes") or 0) + (option["id"] in response["optionIds"]) - (option["id"] in (old.get("optionIds") or []))
            total = sum(o["votes"] for o in poll.get("options") or []) or 1
            for option in poll.get("options") or []:
                option["voteShare"] = option["votes"] * 100.0 / total
    return response


def number_options(poll):
    """A poll saved (PUT rest/societies/ID/polls): its new options get their ids and the poll's id."""
    for option in poll.get("options") or []:
        option.update(id=option.get("id") or new_id(), pollId=poll["id"])


def with_response(poll, user):
    """A poll as the signed-in user reads it: with her response (userResponse) where she has voted."""
    responses = collections.get("rest/societies/%s/polls/%s/responses" % (poll.get("societyId"), poll.get("id")), [])
    return dict(poll, userResponse=next((r for r in responses if user and r.get("userId") == user["id"]), None))


def poll_get(m, query, user):
    poll = find(m[0])
    return poll and (200, with_response(poll, user))


def meeting_held(meeting):
    return (meeting.get("meetingEnd") or meeting.get("meetingOn") or 0) < time.time() * 1000


def within(value, query, start, end):
    """Whether a date (epoch milliseconds) lies in the query's period from start to end (each 0 or none: open). The app
    sends each end as a time on its day, so the period holds the whole of both days, in the app's time zone."""
    day = lambda ms, after: int((midnight(ms, query["x-timezone-id"]) + datetime.timedelta(days=after)).timestamp() * 1000)
    first, last = int(query.get(start) or 0), int(query.get(end) or 0)
    return (day(first, 0) if first else 0) <= (value or 0) < (day(last, 1) if last else 1 << 62)


# The order statuses that each state of the purchase orders' filter keeps (PurchasesActivity.onStateSelected, by the
# labels PurchasesAdapter shows): Active those pending approval or payment, Completed those rejected, paid or
# cancelled, Pending Approval (0) also those not approved (2), Pending Payment (1) also those pending payment (4).
ORDER_STATES = {-1: (0, 1, 2, 4), -2: (3, 5, 6), 0: (0, 2), 1: (1, 4)}


def order_kept(order, q):
    """A purchase order that the list's query keeps (SocietyApi.listOrders): its type, its status among the state's
    (ORDER_STATES, else that status; -3 any), its invoiceDate from startDate to endDate, where vendorId is given that
    vendor's order (vendorType 0, a purchase) or staff member's (1, a salary; -1 either), its vendor holding
    vendorName; an empty type or name and a 0 id or date set no condition."""
    state, vendor, kind = int(q.get("state") or -3), int(q.get("vendorId") or 0), int(q.get("vendorType") or -1)
    return q.get("type") in (None, str(order.get("type"))) and (state == -3 or order.get("status") in ORDER_STATES.get(state, (state,))) \
        and within(order.get("invoiceDate"), q, "startDate", "endDate") and vendor in (0, order.get("vendorId")) \
        and (not vendor or kind in (-1, order.get("type"))) and (q.get("vendorName") or "").lower() in (order.get("vendor") or "").lower()


# The patrols that each state of the patrols' filter keeps (ManagePatrollingActivity: Any, Completed, Violations,
# Pending, by position).
PATROL_STATES = {1: lambda p: p.get("completed"), 2: lambda p: p.get("hasIssue"), 3: lambda p: not p.get("completed")}


def patrol_kept(patrol, q):
    """A patrol that the list's query keeps (PatrollingApi.listPatrols): its configId, planned from startDay to endDay,
    patrolledBy its gatekeeper (startedBy), its state (PATROL_STATES); 0 sets no condition."""
    return int(q.get("configId") or 0) in (0, patrol.get("configId")) and within(patrol.get("planStartTime"), q, "startDay", "endDay") \
        and int(q.get("patrolledBy") or 0) in (0, patrol.get("startedBy")) and PATROL_STATES.get(int(q.get("state") or 0), bool)(patrol)


# The lists the app pages by the id of the last item it holds (marker, idMarker or lastKnownId), by what follows
# rest/societies/ID/: the date that orders them, newest first (planned meetings soonest first), and which items a
# request's query keeps (meetings held where past=true, else planned; vehicle history by vehicle and sticker number;
# logs by action and category, 0 any; patrols by patrol_kept, purchase orders by order_kept).
PAGED = {r"meetings": (lambda i, q: (i.get("meetingOn") or 0) * (1 if q.get("past") == "true" else -1),
                       lambda i, q: meeting_held(i) == (q.get("past") == "true")),
         r"polls(?:/my)?": ("createdOn", None, with_response), r"(?:license|sms)/payments": ("createdOn",),
         r"logs": ("changedOn", lambda i, q: all(int(q.get(k) or 0) in (0, i.get(k)) for k in ("action", "category"))),
         r"sms/history": ("addedOn",), r"facility/0/user/\d+/booking": ("startTime",),
         r"facility/bookings": ("startTime", lambda i, q: within(i.get("startTime"), q, "startDate", "endDate")), r"patrolling": ("planStartTime", patrol_kept),
         r"purchase/orders": ("invoiceDate", order_kept), r"payment/import-config/\d+/imports": ("invoiceDate",),
         r"vehicles/history": ("changedOn", lambda i, q: all((q.get(k) or "").lower() in (i.get(k) or "").lower() for k in ("vehicleNo", "stickerNo")))}


def list_page(m, query, user):
    """A list of PAGED: its items that the query keeps, newest first (then by id), count at most after the item whose id
    is the marker (from the first where it is 0)."""
    items, spec = find(m[0]), next(v for k, v in PAGED.items() if re.fullmatch(r"rest/societies/\d+/" + k, m[0]))
    order = spec[0] if callable(spec[0]) else lambda i, q: i.get(spec[0]) or 0
    if not isinstance(items, list):
        return None
    items = sorted([i for i in items if len(spec) < 2 or not spec[1] or spec[1](i, query)], key=lambda i: (order(i, query), i.get("id") or 0), reverse=True)
    items = [spec[2](i, user) for i in items] if len(spec) > 2 else items
    return 200, after_marker(items, {"marker": query.get("marker") or query.get("idMarker") or query.get("lastKnownId"), "count": query.get("count")})


# The help desk ticket states that the tickets' filter names (HelpDeskActivity.onStateChosen): open those new or pending,
# closed those resolved or closed; all or none any.
TICKET_STATES = {"open": (0, 1), "closed": (2, 3)}


def ticket_list(m, query, user):
    """rest/societies/ID/helpdesk/tickets?state=&flatId=&createdBy=&assignedTo=&assignedToType=&startDate=&endDate=&filter=
    (HelpDeskActivity.buildQuery): the society's tickets, as listed, that match each condition given (an id 0, type -1,
    no dates, an empty state or filter: any): the state (TICKET_STATES), the flat, the member (its author or the member
    it is for), its handler (assignedTo, of handlerType), created from startDate to endDate, the subject, details or
    ticket number holding the filter, ignoring case."""
    items, q = collections.get(m[0]), lambda k, none="0": int(query.get(k) or none)
    text = (query.get("filter") or "").lower()
    return items is not None and (200, [
        t for t in items if t.get("state") in TICKET_STATES.get(query.get("state"), (t.get("state"),)) and q("flatId") in (0, t.get("flatId"))
        and q("createdBy") in (0, t.get("createdBy"), t.get("memberId")) and q("assignedTo") in (0, t.get("assignedTo"))
        and (not q("assignedTo") or q("assignedToType", "-1") in (-1, t.get("handlerType"))) and within(t.get("createdDate"), query, "startDate", "endDate")
        and text in " ".join(str(t.get(k) or "") for k in ("subject", "details", "ticketNo")).lower()])


def vendor_ledger(path, vendor):
    """A vendor saved (POST or PUT rest/societies/ID/vendors) with no payable ledger (payableId -1, 0 or none) gets a
    new ledger of its name in Sundry Creditors (group 30), as the stored ledgers are (no special type or link, not
    deletable, its vendor's), with a zero balance in the financial year (accounting/ledgers/ID/balance, its
    balance/compute and the society's ledgers/balance and closing-balance) and no entries, and its payableId is that
    ledger's."""
    if (vendor.get("payableId") or -1) > 0:
        return
    society = int(path.split("/")[2])
    ledger = add("rest/societies/%s/accounts/ledgers" % society, {
        "groupId": 30, "name": vendor.get("name"), "description": vendor.get("name"), "societyId": society, "type": "None",
        "typeCode": 0, "canDelete": False, "linkType": "None"})
    open_ledger(society, ledger)
    vendor["payableId"] = ledger["id"]


def open_ledger(society, ledger):
    """A new ledger (a vendor's, or one added in the accounts, POST rest/societies/ID/accounts/ledgers) starts with a
    zero balance in the financial year and no entries."""
    base = "rest/societies/%s/accounts/" % society
    zero = {"debit": 0, "credit": 0, "financialYear": (find(base + "year/0/config") or {}).get("financialYear"),
            "ledgerId": ledger["id"], "folderId": 0, "openingBalance": 0}
    key = "rest/accounting/ledgers/%s/" % ledger["id"]
    objects.update({key + "balance": dict(zero), key + "balance/compute": [dict(zero), dict(zero)]})
    collections[key + "entries"] = []
    for name in ("ledgers/balance", "ledgers/closing-balance"):
        collections.setdefault(base + name, []).append(dict(zero))


def staff_copies(society, staff_id):
    """A staff member's stored copies that the app reads back: in the society's staff (.../staff/ID) and as the
    societyStaff of the flats they work for (rest/apartments/ID/staff)."""
    return [s for s in collections.get("rest/societies/%s/staff" % society, []) if str(s.get("id")) == str(staff_id)] + [
        e["societyStaff"] for k, items in collections.items() if re.fullmatch(r"rest/apartments/\d+/staff", k) for e in items
        if isinstance(e, dict) and str((e.get("societyStaff") or {}).get("id")) == str(staff_id)]


def decide_id_proof(m, query, user):
    """GET rest/societies/ID/staff/STAFF/identification/approve?approve=&reason=: approved, the staff member's ID
    proof is idApproved (by the signed-in user, now); rejected, the proof is dropped (idProof 0, its file gone) and
    the reason, which can't be sent to them from here, goes to the log. Answers the staff member."""
    copies = staff_copies(m[1], m[2])
    if not copies:
        return None
    approve = query.get("approve") == "true"
    for staff in copies:
        staff.update({"idApproved": True, "approvedBy": user["id"], "approvedOn": int(time.time() * 1000)} if approve
                     else {"idApproved": False, "idProof": 0})
        stamp(staff, dict(staff))
    if not approve:
        for key in [k for k in files if k.startswith("rest/staff/%s/id-proof" % m[2])]:
            del files[key]
        sys.stderr.write("rest-server: to staff %s: ID proof rejected: %s\n" % (copies[0].get("name"), query.get("reason")))
    return 200, copies[0]


def code_points(path, config):
    """A patrolling configuration saved (POST or PUT rest/societies/ID/patrolling/config): a new point gets its id,
    configId and place (itemOrder), and a point with no code (uniqueId none, empty as New QR code leaves it, or
    "unknown", a new point's placeholder) a new one that no point of the society's configurations has."""
    taken = {p.get("uniqueId") for c in collections.get(path, []) for p in c.get("points") or []}
    for n, point in enumerate(config.get("points") or [], 1):
        if not point.get("id"):
            point.update(id=new_id(), configId=config["id"], itemOrder=n)
        if point.get("uniqueId") in (None, "", "unknown"):
            point["uniqueId"] = next(c for c in iter(lambda: os.urandom(4).hex().upper(), None) if c not in taken)
            taken.add(point["uniqueId"])


# The exports that the server's report renderer makes (DialogUtils.downloadFile's callers); their files are report's.
REPORTS = re.compile(r"rest/(?:societies/\d+/(?:helpdesk/(?:tickets/report|job-sheet)|(?:vehicles|facility/bookings|meetings"
                     r"|visitor(?:/member(?:/status)?|/filter)?|polls/\d+|patrolling|payments/(?:invoice|paid-bills|advances|filter)"
                     r"|accounts/(?:(?:income|expense)/head-wise|payout|receipt-payment(?:/detail)?|ie|balance-sheet|trial-balance"
                     r"|ledgers|gst/(?:input|output))|apartments/receivable|payment/schedules/\d+|staff|members/on-board/status"
                     r"|notices/\d+/read)/report|payments/(?:approval/template|filter/(?:invoices|receipts)/download)"
                     r"|documents/(?:flat/download|report/pending/[\w-]+)|locations/\d+/print|meetings/\d+/attendance/sheet"
                     r"|purchase/orders/(?:\d+/(?:slip|payments/\d+/voucher)|report(?:/filtered)?)|payment/import-config/\d+/template"
                     r"|accounts/bank/\d+/statement|apartments/\d+/payments/report/(?:history|clearance)|staff/attendance"
                     r"|members/formJ|notices/\d+/download|export)"
                     r"|accounting/ledgers/\d+/report|apartments/\d+/payments/report/pending|staff/\d+/attendance/report"
                     r"|service-payments/\d+/receipt)")


def rendered(path):
    """Whether the report renderer makes the path's file (report): an export of REPORTS, or documents the server zips
    (DocumentRepositoryActivity.startDownload), a society's (0 the global ones) all together (document 0) or a
    folder's. Its file is made even where a stored file's path differs only in a 0 segment (find)."""
    m = re.fullmatch(r"rest/societies/(\d+)/documents/(\d+)/attachment", path)
    return REPORTS.fullmatch(path) or m and (m[2] == "0" or any(
        d.get("id") == int(m[2]) and d.get("folder") for d in collections.get("rest/societies/%s/documents" % m[1], [])))


def report(path, query):
    """An export of REPORTS as the report renderer's stand-in makes it: a small plain file naming the report and the
    conditions it was asked for."""
    text = "Report: %s\n" % path + "".join("%s: %s\n" % (k, v[0]) for k, v in sorted(query.items()))
    return {"fileName": path[5:].replace("/", "_") + ".txt", "contentType": "text/plain", "bytes": text.encode("utf-8")}


def face_report(m, query, user):
    """GET rest/visitor/faceRecognition/report?societyId=&staffId=&cacheId= (a face match reported from the gate): the
    photo uploaded to the file cache, which can't be passed on from here (so the log names it), and the report's state;
    None where the cache holds no photo."""
    photos = uploaded(query)
    if photos:
        sys.stderr.write("rest-server: face match reported, society %s, staff %s, %d photo(s)\n" % (query.get("societyId"), query.get("staffId"), len(photos)))
        return 200, {"stateCode": OK, "tokens": {}}
    return None


# A configuration's QR sheet (EditPatrollingActivity.downloadQrPdf): its points' QR codes as a PDF (qr_sheet).
QR_SHEET = r"rest/societies/(\d+)/patrolling/config/(\d+)/points/pdf"


def sheet_points(m, query):
    """A QR sheet's configuration (QR_SHEET's path), its points that pointId names (0 every point) and the sheet's
    file name, which OPTIONS answers without drawing it; None where no point is named."""
    config, wanted = find("rest/societies/%s/patrolling/config/%s" % m.groups()), int(query.get("pointId") or 0)
    points = [p for p in (config or {}).get("points") or [] if wanted in (0, p.get("id"))]
    return (config, points, "PatrollingQR-%s%s.pdf" % (config["id"], "-%s" % wanted if wanted else "")) if points else None


def qr_sheet(m, query, user):
    """GET rest/societies/ID/patrolling/config/CID/points/pdf?pointId= (Download QR code): a PDF, drawn by reportlab,
    with a page for each point of sheet_points: its name and, as a QR code, what the patrol's scanner reads (a
    PatrollingBarCodeEntry: the point's id, its uniqueId as code, configId)."""
    asked = sheet_points(m, query)
    if not asked:
        return None
    config, points, name = asked
    from reportlab.graphics import renderPDF
    from reportlab.graphics.barcode.qr import QrCodeWidget
    from reportlab.graphics.shapes import Drawing
    from reportlab.lib.pagesizes import A4
    from reportlab.pdfgen.canvas import Canvas
    out, (width, height) = io.BytesIO(), A4
    sheet = Canvas(out, pagesize=A4)
    for point in points:
        sheet.setFont("Helvetica-Bold", 28)
        sheet.drawCentredString(width / 2, height - 120, point.get("name") or "")
        drawing = Drawing(360, 360)
        drawing.add(QrCodeWidget(json.dumps({"id": point["id"], "code": point["uniqueId"], "configId": config["id"]}), barWidth=360, barHeight=360))
        renderPDF.draw(drawing, sheet, (width - 360) / 2, height - 520)
        sheet.showPage()
    sheet.save()
    return 200, {"fileName": name, "contentType": "application/pdf", "bytes": out.getvalue()}


def save_flat_member(path, member):
    """A flat member saved (PUT rest/apartments/ID/members/UID, an ApartmentMember: its trackers, visitor order, ...)
    replaces that member's memberInfo in the flat's members and at its detail (members/UID); each member of the flat is
    told whose exits she tracks (trackExitOf: the members whose trackExitBy names her). Answers it."""
    flat, _, uid = path.rpartition("/")
    entry = next(e for e in collections[flat] if str(e["userInfo"]["id"]) == uid)
    for info in (entry["memberInfo"], objects.setdefault(path, entry)["memberInfo"]):
        info.clear()
        info.update(member)  # in place: where the same memberInfo is held (her flats, v2), it reads so too
    for e in collections[flat]:
        tracked = [{"id": o["userInfo"]["id"], "name": o["userInfo"].get("name")} for o in collections[flat]
                   if any(t.get("id") == e["userInfo"]["id"] for t in o["memberInfo"].get("trackExitBy") or [])]
        for info in (e["memberInfo"], (objects.get("%s/%s" % (flat, e["userInfo"]["id"])) or e)["memberInfo"]):
            info["trackExitOf"] = tracked
    return member


def option_photos(path, poll):
    """A poll saved with its file cache (PUT rest/societies/ID/polls?fileCacheId=): each option's cached file (its
    fileId, moved by take_cache to POLL/attachments/FILE) is its photo, POLL/options/OPT/photo (and so its thumbnail);
    the poll hasImage where an option has a photo."""
    base = "%s/%s" % (path, poll["id"])
    for option in poll.get("options") or []:
        upload = files.get("%s/attachments/%s" % (base, option.get("fileId")))
        if upload:
            files["%s/options/%s/photo" % (base, option["id"])] = upload
    poll["hasImage"] = any("%s/options/%s/photo" % (base, o["id"]) in files for o in poll.get("options") or [])


GATE_GETS += ((r"rest/societies/(\d+)/visitor/filter", visitor_filter), (r"rest/societies/(\d+)/visitor/member/counts", member_counts),
              (r"rest/visitor/(\d+)/image(?:/thumbnail)?", visit_photo), (r"rest/societies/(\d+)/visitor/find", find_visitors),
              (r"rest/societies/(\d+)/visitor/find/quick", find_quick), (r"rest/societies/\d+/helpdesk/tickets", ticket_list),
              (r"rest/societies/(\d+)/payments/filter", bill_filter), (r"rest/societies/(\d+)/notices", notice_page),
              (r"rest/societies/\d+/(?:%s)" % "|".join(PAGED), list_page), (r"rest/societies/\d+/polls/\d+", poll_get),
              (r"rest/societies/(\d+)/staff/(\d+)/identification/approve", decide_id_proof),
              (QR_SHEET, qr_sheet), (r"rest/visitor/faceRecognition/report", face_report))
# A stored society's objects that its dashboard and drawer read which sum up its lists (its counts, requests,
# flat tree, changes, accounts summary, referral scheme with its referrals) or hold its settings with lists (its
# gates, its SMS credits): a new society holds them empty (open_society). COUNTS: the names of the figures in them.
SUMMARIES = re.compile(r"/(dashboard/mobile/summary|requests|apartments/tree|changes|accounts/summary"
                       r"|referral/scheme|gatekeepers/settings|sms/settings)")
COUNTS = re.compile(r"credits|.*(Count|Current|Previous|Total)")


def emptied(value, old, new):
    """A stored society's value as a new society holds it: its lists empty, its figures (COUNTS, the digits of
    tokens) 0 and the stored society's id (id, societyId) the new one's."""
    if isinstance(value, dict):
        return {k: new if k in ("id", "societyId") and v == old else 0 if COUNTS.fullmatch(k) and isinstance(v, (int, float))
                else emptied(v, old, new) for k, v in value.items()}
    return [] if isinstance(value, list) else "0" if isinstance(value, str) and value.isdigit() else value


def open_society(society, member, user):
    """A society added holds what the stored societies hold for one with no flats yet: its Admin's dashboard
    (dashboard/mobile, as a stored Admin's: the society, no flat, her permissions, that society's features)
    and, emptied, the lists that the stored societies hold at paths of their own (rest/societies/ID/...,
    rest/users/0/societies/ID/..., rest/suggestion/v2/societies/ID, and their member's own: members/UID/...,
    facility/0/user/UID/...) and their SUMMARIES."""
    sid, path = society["id"], "rest/societies/%s" % society["id"]
    for key in list(collections) + list(objects):
        m = re.fullmatch(r"(rest/(?:users/0/|suggestion/v2/)?societies/)(\d+)(/.*)?", key)
        own = m and re.sub(r"/(members|user)/%s(?=/)" % user["id"], "", m.group(3) or "")
        new = m and m.group(2) not in ("0", str(sid)) and not re.search(r"/[1-9]\d*(/|$)", own) and m.group(1) + str(sid) + (m.group(3) or "")
        if new and key in collections:
            collections.setdefault(new, [])
        elif new and SUMMARIES.fullmatch(own) and new not in objects:
            objects[new] = emptied(objects[key], int(m.group(2)), sid)
    admin = next(objects[k] for k in like(path + "/dashboard/mobile") if objects[k]["permissions"]["memberType"] == "Admin")
    objects[path + "/dashboard/mobile"] = dict(admin, userId=user["id"], societyId=sid, flatId=0, flatNo="", society=society, changeInfo={},
                                               permissions=dict(admin["permissions"], permissions=member["memberInfo"]["permissions"],
                                                                features=dict(admin["permissions"]["features"], societyId=sid)))


def resident(society, user_id):
    """A new society member's info: a Resident who can read (the import's and an approved request's)."""
    return {"userId": user_id, "societyId": int(society), "memberType": "Resident", "role": "", "categories": [],
            "permissions": {"societyId": int(society), "userId": user_id, "memberType": "Resident", "canRead": True}}


def occupy(flat_id):
    """A flat's allocationStatus (ApartmentAllocationStatus) from its members: SelfOccupied with an owner, else
    Rented with a tenant, else Vacant, on every stored copy of the flat (its item, summary and list entries)."""
    kinds = {m["memberInfo"].get("memberType") for m in collections.get("rest/apartments/%s/members" % flat_id, [])}
    status = "SelfOccupied" if "Owner" in kinds else "Rented" if "Tenant" in kinds else "Vacant"
    todo = list(objects.values()) + list(collections.values())
    while todo:
        value = todo.pop()
        if isinstance(value, dict) and value.get("id") == flat_id and "flatNo" in value:
            value["allocationStatus"] = status
        todo.extend(value.values() if isinstance(value, dict) else value if isinstance(value, list) else ())


def store_flat_member(society, entry):
    """A flat member (userInfo, memberInfo) stored as the app's additions are: in the flat's members, the
    society's flat members, the flat's directory entry (its owner), summary counts and allocationStatus
    (occupy), the flats of the member's entry in the society's members directory and the member's own flats
    (members/UID/apartments, and apartments/v2 with its memberInfo)."""
    base, member = "rest/societies/%s/" % society, entry["memberInfo"]
    flat = "rest/apartments/%s" % member["apartmentId"]
    collections.setdefault(flat + "/members", []).append(entry)
    collections.setdefault(base + "apartments/members", []).append(entry)
    objects[flat + "/summary"][member["memberType"].lower() + "Count"] += 1
    for row in collections.get(base + "apartments/directory", []):
        if row["apartment"]["id"] == member["apartmentId"]:
            row["members"].append(entry)
            if member["memberType"] == "Owner" and not row.get("ownerId"):
                row.update(ownerId=member["userId"], ownerName=entry["userInfo"]["name"])
    for row in collections.get(base + "members/directory", []):
        if row["member"]["userInfo"]["id"] == member["userId"]:
            row["apartments"].append({"apartment": find(flat), "memberType": member["memberType"], "memberSubType": member.get("subType") or 0})
    collections.setdefault(base + "members/%s/apartments" % member["userId"], []).append(find(flat))
    collections.setdefault(base + "members/%s/apartments/v2" % member["userId"], []).append({"apartment": find(flat), "member": member})
    occupy(member["apartmentId"])


def store_society_member(society, entry):
    """A society member (userInfo, memberInfo) stored in the society's members (and members/UID), its
    members directory with the member's flats (the society's flat members) and the member's summary
    (members/UID/summary: those flats, the first of them and their dues; no vehicles or tickets yet)."""
    base, uid = "rest/societies/%s/" % society, entry["userInfo"]["id"]
    collections.setdefault(base + "members", []).append(entry)
    objects[base + "members/%s" % uid] = entry
    flats = [find("rest/apartments/%s" % m["memberInfo"]["apartmentId"]) for m in collections.get(base + "apartments/members", []) if m["userInfo"]["id"] == uid]
    collections.setdefault(base + "members/directory", []).append({"member": entry, "apartments": [
        {"apartment": find("rest/apartments/%s" % m["memberInfo"]["apartmentId"]), "memberType": m["memberInfo"]["memberType"],
         "memberSubType": m["memberInfo"].get("subType") or 0}
        for m in collections.get(base + "apartments/members", []) if m["userInfo"]["id"] == uid]})
    objects[base + "members/%s/summary" % uid] = {"member": entry, "flatCount": len(flats), "vehicles": 0, "ticketCount": 0, "defaulter": False,
                                                  "dues": sum(objects["rest/apartments/%s/summary" % f["id"]].get("dues") or 0 for f in flats),
                                                  "firstFlat": (flats or [None])[0], "firstVehicle": None}


def approve_member(society, request, user):
    """An approved member request to add (manageAction ADD) stores its member as the society import's
    confirmation does: the user it names (memberIdToManage), else the stored user with its mobile, else a
    new user (rest/users/ID) of its name, e-mail and mobile, in the flat as its apartmentMemberType
    (store_flat_member) and, where not one yet, in the society as a Resident (store_society_member); the
    signed-in user added joins her own flats (rest/users/0/apartments)."""
    if request.get("manageAction") != "ADD" or not request.get("apartmentId"):
        return
    now, wanted = int(time.time() * 1000), request.get("memberIdToManage")
    info = next((objects[k] for k in like("rest/users/0") if isinstance(objects.get(k), dict) and (
        objects[k].get("id") == wanted if wanted else objects[k].get("mobile") == request.get("memberMobile"))), None)
    if info is None:
        info = stamp({"id": new_id(), "name": request.get("memberNameToManage"), "mobile": request.get("memberMobile"),
                      "dialCode": (find("rest/users/%s" % request.get("requestedBy")) or {}).get("dialCode", 91),
                      "loginId": request.get("memberMobile"), "email": request.get("memberEmailToManage")}, like=users)
        objects["rest/users/%s" % info["id"]] = info
    kind = request.get("apartmentMemberType") or "Owner"
    store_flat_member(society, {"userInfo": info, "memberInfo": {
        "userId": info["id"], "apartmentId": request["apartmentId"], "memberType": kind, "subType": request.get("subType") or 0,
        "addedBy": user and user["id"], "addedDate": now, "joinedOn": now, "forVisitor": True, "forInvoice": kind == "Owner"}})
    if user and info["id"] == user["id"]:
        relist(find("rest/apartments/%s" % request["apartmentId"]), ["rest/users/0/apartments"])
    if info["id"] not in {m["userInfo"]["id"] for m in collections.get("rest/societies/%s/members" % society, [])}:
        store_society_member(society, {"userInfo": info, "memberInfo": dict(
            resident(society, info["id"]), addedBy=user and user["id"], addedDate=now, modifiedDate=now)})


def add_flat_member(flat, entry, user):
    """A member added to a flat (PUT rest/apartments/ID/members/add, an ApartmentMemberDetail) is stored as an
    approved request to add one is (approve_member), with the memberInfo fields the app sent; answers it."""
    info, member = entry.get("userInfo") or {}, entry.get("memberInfo") or {}
    approve_member(find("rest/apartments/%s" % flat)["societyId"], {
        "manageAction": "ADD", "apartmentId": int(flat), "memberIdToManage": info.get("id"), "memberMobile": info.get("mobile"),
        "memberNameToManage": info.get("name"), "memberEmailToManage": info.get("email"), "requestedBy": user and user["id"],
        "apartmentMemberType": member.get("memberType"), "subType": member.get("subType")}, user)
    stored = collections["rest/apartments/%s/members" % flat][-1]
    stored["memberInfo"].update((k, v) for k, v in member.items() if v is not None and k not in ("userId", "apartmentId", "addedBy", "addedDate"))
    return stored


def owners_vehicles(m, query, user):
    """A member's vehicles (rest/societies/ID/members/UID/vehicles) or a flat's (.../apartments/FLAT/vehicles): the
    society's whose vehicle's owner is that member, or one of the flat's members."""
    return 200, vehicles_of(m[1], {int(m[3])} if m[2] == "members" else flat_users(m[3]))


def society_vehicles(m, query, user):
    """A society's vehicles (rest/societies/ID/vehicles?stickerStatus=&vehicleType=) that the query keeps: yes those whose
    entry has a sticker number, no those with none, a type those of that type; an empty or missing value keeps all."""
    sticker, kind, found = query.get("stickerStatus") or "", query.get("vehicleType") or "", find(m[0])
    if isinstance(found, list):
        return 200, [v for v in found if sticker in ("", "yes" if v["societyEntry"].get("stickerNumber") else "no")
                     and kind in ("", v["vehicle"].get("type"))]


GATE_GETS += ((r"rest/societies/(\d+)/(members|apartments)/(\d+)/vehicles", owners_vehicles), (r"rest/societies/\d+/vehicles", society_vehicles))


def vehicle_changed(society, detail, user, message):
    """Records a change of the society's vehicle (a SocietyVehicleDetail) in its vehicle history, as the shipped
    records are: its owner's flat and name, its sticker and vehicle numbers and type, who changed it, when and how."""
    entry, vehicle = detail["societyEntry"], detail["vehicle"]
    owner = vehicle.get("ownerId")
    flat = next((e["memberInfo"]["apartmentId"] for e in member_flats(society, owner)), 0)
    add("rest/societies/%s/vehicles/history" % society, {
        "flatId": flat, "flatNo": flat_name(flat) if flat else "", "ownerId": owner,
        "ownerName": (find("rest/users/%s" % owner) or {}).get("name"), "vehicleId": vehicle.get("id"),
        "societyEntryId": entry["id"], "stickerNo": entry.get("stickerNumber"), "vehicleNo": vehicle.get("registrationNumber"),
        "changedBy": user and user["id"], "changedByName": user and user["name"], "changedOn": int(time.time() * 1000),
        "message": message, "type": vehicle.get("type"), "societyId": int(society)})


def save_vehicle(path, detail, user):
    """A society's vehicle saved (POST or PUT rest/societies/ID/vehicles, a SocietyVehicleDetail) in its list, the one
    store of its vehicles, by its entry's id: a new one (no entry id) gets its entry's id and the fields a server owns,
    and the vehicle its id; one with an entry id replaces that entry (None where none is stored). Answers it."""
    society, entry, vehicle = path.split("/")[2], detail["societyEntry"], detail["vehicle"]
    items = collections.setdefault(path, [])
    n = next((n for n, v in enumerate(items) if entry.get("id") and v["societyEntry"]["id"] == entry["id"]), None)
    if n is None and entry.get("id"):
        return None
    if n is None:
        vehicle["id"] = vehicle.get("id") or new_id()
        entry.update(id=new_id(), societyId=int(society), vehicleId=vehicle["id"], addedBy=user and user["id"],
                     addedDate=int(time.time() * 1000))
        items.append(detail)
    else:
        old = items[n]
        entry.update({k: old["societyEntry"].get(k) for k in ("societyId", "vehicleId", "addedBy", "addedDate")})
        vehicle["id"] = old["vehicle"]["id"]
        items[n] = detail
    vehicle_changed(society, detail, user, "Vehicle updated" if n is not None else "Vehicle added")
    return detail


def remove_vehicle(path, user):
    """DELETE rest/societies/ID/vehicles/ENTRY takes the vehicle of that entry id out of the society's list; False
    where none has it."""
    parent, _, entry_id = path.rpartition("/")
    items = collections.get(parent, [])
    gone = [v for v in items if str(v["societyEntry"]["id"]) == entry_id]
    collections[parent] = [v for v in items if v not in gone]
    for detail in gone:
        vehicle_changed(path.split("/")[2], detail, user, "Vehicle removed")
    return bool(gone)


class Handler(BaseHTTPRequestHandler):
    def _path(self):
        # Not urlsplit: a path that starts with "//" would be read as a host.
        return self.path.split("?", 1)[0].strip("/")

    def _query(self):
        return parse_qs(self.path.partition("?")[2])

    def _zone(self):
        """The time zone that the app names (x-timezone-id), for the days of a week or of a period."""
        return zoneinfo.ZoneInfo(self.headers.get("x-timezone-id") or "UTC")

    def _answer(self, status, body, headers=None):
        self.send_response(status)
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        if isinstance(body, dict) and "bytes" in body and "fileName" in body:
            payload = body["bytes"]
            self.send_header("Content-Type", body["contentType"])
            self.send_header("Content-Disposition", "attachment; filename=" + body["fileName"])
        else:
            payload = b"" if body is None else json.dumps(body).encode("utf-8")
            self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def _raw(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or ""):
            raw = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    return raw
                raw += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def _body(self):
        raw = self._raw()
        kind = self.headers.get("Content-Type") or ""
        if not kind.startswith("multipart/"):
            return json.loads(raw) if raw.strip() else None, []
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + kind.encode("latin-1") + b"\r\n\r\n" + raw)
        fields, uploads = {}, []
        for part in message.iter_parts():
            data = part.get_payload(decode=True) or b""
            if part.get_filename():
                uploads.append({"fileName": part.get_filename(), "contentType": part.get_content_type(), "bytes": data})
                continue
            try:
                value = json.loads(data)
            except ValueError:
                value = data.decode("utf-8")
            if isinstance(value, dict):
                fields.update(value)
            else:
                fields[part.get_param("name", header="content-disposition")] = value
        return fields, uploads

    def _basic(self):
        """The stored user whose login id and password the Basic Authorization header carries."""
        header = self.headers.get("Authorization") or ""
        if header.startswith("Basic "):
            login_id, _, password = base64.b64decode(header[6:]).decode("utf-8").partition(":")
            for user in users:
                names = (user.get("loginId"), user.get("email"), "+%s %s" % (user.get("dialCode"), user.get("mobile")))
                if login_id in names and user.get("password") == password:
                    return user
        return None

    def _user(self):
        """The signed-in user: the one the Basic Authorization header names, or the one whose
        session cookie (set on sign-in) the request carries."""
        cookies = dict(c.strip().partition("=")[::2] for c in (self.headers.get("Cookie") or "").split(";") if "=" in c)
        return self._basic() or sessions.get(cookies.get("session"))

    def _login(self):
        user = self._basic()
        if user is None:
            return self._answer(401, error(401, "Invalid login id or password"))
        session = base64.urlsafe_b64encode(os.urandom(12)).decode("ascii")
        sessions[session] = user
        answer = dict(user)
        answer.pop("password", None)
        self._answer(200, answer, {"Set-Cookie": "session=%s; Path=/; Max-Age=2592000" % session})

    def do_GET(self):
        path = self._path()
        if path == "rest/login":
            return self._login()
        with lock:
            answer = (200, report(path, self._query())) if rendered(path) else gate_get(path, self._query(), self._user(), self._zone())
            if answer:
                return self._answer(*answer)
            found = find(path)
            if re.fullmatch(r"rest/public/registration/resend/[^/]+", path):
                found = resend_code(path.rpartition("/")[2])
            elif path == "rest/societies" and "filter" in self._query():
                found = search_societies(self._query()["filter"][0])
            elif found is not None and re.fullmatch(r"rest/societies/\d+/requests", path):
                found = pending(path, self._user())
            elif found is not None and re.fullmatch(r"rest/societies/\d+/payments/group/\d+", path):
                found = group_detail(found)
            elif found is not None and re.fullmatch(r"rest/societies/\d+/games/\d+", path):
                found = game(path, found, self._user())
            elif isinstance(found, list) and "history" in self._query():
                found = page(found, self._query())
            elif re.fullmatch(r"rest/societies/\d+/facility/\d+/slots", path) and (facility := find(path[:-len("/slots")])):
                day = int((self._query().get("weekDate") or [time.time() * 1000])[0])
                found = week_slots(facility, day, self._zone(), self._user())
            elif re.fullmatch(r"rest/societies/\d+/facility/\d+", path) and isinstance(found, dict):
                found = dict(found, weekSlots=week_slots(found, time.time() * 1000, self._zone(), self._user()))
            elif re.fullmatch(r"rest/societies/\d+/purchase/orders/\d+/approve", path) and find(path[:-len("/approve")]):
                found = decide_order(path, self._query(), self._user())
            elif isinstance(found, dict) and re.fullmatch(r"rest/societies/\d+/payment/schedules/\d+/payments", path) and "instance" in self._query():
                found = instance_bills(path, found, int(self._query()["instance"][0]), self._zone())
        if found is None:
            return self._answer(404, error(404, "Not found: " + path))
        self._answer(200, found)

    def do_OPTIONS(self):
        path = self._path()
        with lock:
            found = {} if rendered(path) else find(path)  # a rendered file's state only: GET makes it (report)
            if found is None and (m := re.fullmatch(QR_SHEET, path)) and (sheet := sheet_points(m, {k: v[0] for k, v in self._query().items()})):
                found = {"fileName": sheet[2], "bytes": b""}  # its name only: GET draws it
        if found is None:
            return self._answer(404, error(404, "Not found: " + path))
        state = {"stateCode": OK, "tokens": {}}
        if isinstance(found, dict) and "bytes" in found:
            state["tokens"]["filename"] = found["fileName"]
        elif isinstance(found, dict):
            state.update({k: found[k] for k in ("stateCode", "tokens") if k in found})
        self._answer(200, state)

    def do_POST(self):
        path = self._path()
        body, uploads = self._body()
        user = self._user()
        with lock:
            if re.fullmatch(r"rest/societies/\d+/sms/cost", path):
                return self._answer(200, sms_cost(path, body))
            if path == "rest/apartments/add":
                return self._answer(200, add_flat(body, user))
            if re.fullmatch(r"rest/apartments/\d+/payments/received", path):
                return self._answer(200, receive(path, body, user))
            if re.fullmatch(r"rest/societies/\d+/payments/\d+/pay/manual", path):
                return self._answer(200, pay_manually(path, body, user))
            if re.fullmatch(r"rest/societies/\d+/members/requests", path):
                return self._answer(200, request_join(path, body, user))
            if re.fullmatch(r"rest/societies/\d+/(members|apartments/documents)/requests/\d+", path):
                found = handle_request(path, self._query(), True, user)
                return self._answer(*(200, None) if found else (404, error(404, "Not found: " + path)))
            if re.fullmatch(r"rest/societies/\d+/intercom/call", path):
                return self._answer(200, start_call(path, body, user))
            if re.fullmatch(r"rest/societies/\d+/intercom/\d+/answer", path):
                return self._answer(200, answer_call(path, body))
            if re.fullmatch(r"rest/societies/\d+/sms", path):
                return self._answer(200, send_sms(path, body, user))
            if path == "rest/societies":
                return self._answer(200, add_society(body, user))
            if re.fullmatch(r"rest/societies/\d+/games/\d+", path):
                return self._answer(200, play(path, body, user))
            if re.fullmatch(r"rest/societies/\d+/import", path):
                society = path.split("/")[2]
                return self._answer(200, read_society_import(society, uploads[0]["bytes"].decode("utf-8-sig"), int(
                    self._query().get("dialCode", ["91"])[0])) if uploads else import_society(society, body, user))
            if path == "rest/visitor":
                take_cache(self._query(), path, add_visitor(body, user))
                return self._answer(200, body)
            if path == "rest/visitor/expected":
                return self._answer(200, add_expected(body, self._query(), user))
            if re.fullmatch(r"rest/societies/\d+/polls/response", path):
                return self._answer(200, vote(path, body, user))
            if re.fullmatch(r"rest/apartments/\d+/payments/advances", path):
                return self._answer(200, set_advances(path, body))
            if re.fullmatch(r"rest/societies/\d+/vehicles", path):
                saved = save_vehicle(path, body, user)
                return self._answer(*(200, saved) if saved else (404, error(404, "Not found: " + path)))
            if isinstance(body, list):
                for item in body:
                    add(re.sub(r"(/tags)/multi$", r"\1", path), item, user)
                return self._answer(200, body)
            body = {} if body is None else body
            alone = not body  # a file uploaded alone: the item is its FileInfo
            if uploads:
                body.update(fileName=uploads[0]["fileName"], contentType=uploads[0]["contentType"],
                            fileSize=len(uploads[0]["bytes"]))
            if path in objects and not uploads:
                # A POST to a path that holds one item replaces it (UserApi.updateUser).
                objects[path] = stamp(body, objects[path] if isinstance(objects[path], dict) else None)
            elif uploads and path not in collections:
                # A file posted to a path that holds no list is what the path holds.
                body["id"] = body.get("id") or new_id()
                files[path] = uploads[0]
                stamp(body)
            elif path not in collections and (detail := detail_of(path)):
                store_detail(path, body, detail, user)
            else:
                add(path, body, user)
            if re.fullmatch(r"rest/societies/\d+/facility", path) and "weekSlots" not in body:
                body["slots"] = body.get("slots") or []
                body["weekSlots"] = week_slots(body, time.time() * 1000, self._zone())
            elif re.fullmatch(r"rest/societies/\d+/facility/\d+/booking", path):
                book(path, body)
            elif path == "rest/accounting/journal/entry":
                in_day_book(body)
            elif re.fullmatch(r"rest/apartments/\d+/payments", path):
                bill_added(body)
            elif re.fullmatch(r"rest/societies/\d+/apiKeys", path):
                # A new API key gets its generated key, for the signed-in user.
                body.update(apiKey=os.urandom(16).hex(), userId=user["id"])
            elif re.fullmatch(r"rest/societies/\d+/payment/schedules", path):
                # A new bill schedule has made no bills yet.
                objects[path + "/" + str(body["id"]) + "/payments"] = {"payments": []}
                collections[path + "/" + str(body["id"]) + "/payments/pending"] = []
            elif re.fullmatch(r"rest/societies/\d+/staff", path):
                enrol(self._query(), path, body)
                collections["%s/%s/flats" % (path, body["id"])] = []  # a new staff member works for no flat yet
            elif re.fullmatch(r"rest/staff/\d+/(image|id-proof)", path) and uploads:
                staff_photo(path, self._query(), body)
            elif re.fullmatch(r"rest/societies/\d+/helpdesk/tickets", path):
                add_ticket(path, body)
            elif re.fullmatch(r"rest/societies/\d+/vendors", path):
                vendor_ledger(path, body)
            elif re.fullmatch(r"rest/societies/\d+/accounts/ledgers", path):
                open_ledger(path.split("/")[2], body)
            elif re.fullmatch(r"rest/societies/\d+/patrolling/config", path):
                code_points(path, body)
            elif re.fullmatch(r"rest/societies/\d+/chat", path):
                collections["rest/chat/%s/messages" % body["id"]] = []  # a new chat group has no messages yet
            for upload in uploads:
                files[path + "/" + str(body["id"]) + "/attachment"] = upload
                if alone:
                    files[path + "/" + str(body["id"])] = upload
                body.update(fileId=body["id"], storagePath=path + "/" + str(body["id"]))
            if OWN_LISTS.fullmatch(path):
                own_lists(path, body)
            take_cache(self._query(), path, body)
            if re.fullmatch(r"rest/chat/\d+/messages", path):
                chat_file(path, body)
            if IMPORT_RUNS.fullmatch(path):
                body.update({k: int(v[0]) for k, v in self._query().items() if k in ("invoiceDate", "dueDate")})
                run_import(path, body, user)
            answer = collections[path] if LIST_ANSWERS.fullmatch(path) else body
        self._answer(200, answer)

    def do_PUT(self):
        path = self._path()
        body, _ = self._body()
        body = {} if body is None else body
        user = self._user()
        with lock:
            item_path = "%s/%s" % (path, body.get("id")) if isinstance(body, dict) else None
            parent, _, item_id = path.rpartition("/")
            detail = detail_of(parent)
            old = next((i for i in collections.get(parent, []) if isinstance(i, dict) and str(i.get("id")) == item_id), None)
            if OWN_LISTS.fullmatch(path) and isinstance(body, dict):
                drop_attachments(path, body)
                number_payments(body)
            if re.fullmatch(r"rest/societies/\d+/vehicles", path):
                body = save_vehicle(path, body, user)
                if body is None:
                    return self._answer(404, error(404, "Not found: " + path))
            elif path == "rest/visitor":
                update_visitor(body, user)
            elif path == "rest/visitor/expected":
                add_expected(body, self._query(), user)
            elif re.fullmatch(r"rest/apartments/\d+/members/add", path):
                body = add_flat_member(path.split("/")[2], body, user)
            elif re.fullmatch(r"rest/apartments/\d+/members/\d+", path):
                body = save_flat_member(path, body)
            elif path in collections:
                add(path, body, user)
            elif old and isinstance(body, dict):
                # A PUT to PATH/ID of an item of the list at PATH replaces it there.
                body["id"] = old["id"]
                add(parent, body, user)
            elif detail and isinstance(objects.get(path), dict) and detail[0] not in body:
                # A PUT of the item of a detail (a bill to PATH/ID) replaces the item in it.
                objects[path][detail[0]] = stamp(body, objects[path][detail[0]])
            elif item_path in objects:
                # PUT of an item to the path above it (PUT rest/societies with a Society) stores it by id.
                objects[item_path] = stamp(body, objects[item_path])
            else:
                objects[path] = stamp(body, objects.get(path) if isinstance(objects.get(path), dict) else None)
            if path == "rest/accounting/journal/entry":
                in_day_book(body)
            elif re.fullmatch(r"rest/societies/\d+/staff", path):
                enrol(self._query(), path, body)
            elif re.fullmatch(r"rest/societies/\d+/payments/group/\d+", path):
                pay_group(path, body, user)
            elif re.fullmatch(r"rest/societies/\d+/polls", path):
                number_options(body)
                relist(body, [path + "/my"], body.get("createdBy") == (user or {}).get("id"))
            elif re.fullmatch(r"rest/societies/\d+/vendors", path) and isinstance(body, dict):
                vendor_ledger(path, body)
            elif re.fullmatch(r"rest/societies/\d+/patrolling/config", path) and isinstance(body, dict):
                code_points(path, body)
            elif re.fullmatch(r"rest/helpdesk/tickets/\d+", path):
                body["assignedToName"] = next((h["name"] for h in collections.get("rest/societies/%s/helpdesk/handlers" % body.get("societyId"), [])
                                               if (h["handlerId"], h["handlerType"]) == (body.get("assignedTo"), body.get("handlerType"))), None)
                relist(body, ["rest/societies/%s/helpdesk/tickets%s" % (body.get("societyId"), my) for my in ("", "/my")], False)
            take_cache(self._query(), path, body)
            if re.fullmatch(r"rest/societies/\d+/polls", path):
                option_photos(path, body)
        self._answer(200, body)

    def do_DELETE(self):
        path = self._path()
        with lock:
            if re.fullmatch(r"rest/societies/\d+/(members|apartments/documents)/requests/\d+", path):
                found = handle_request(path, self._query(), False)
                return self._answer(*(200, None) if found else (404, error(404, "Not found: " + path)))
            if re.fullmatch(r"rest/societies/\d+/vehicles/\d+", path):
                found = remove_vehicle(path, self._user())
                return self._answer(*(200, None) if found else (404, error(404, "Not found: " + path)))
            found = objects.pop(path, None) is not None or collections.pop(path, None) is not None
            found = files.pop(path, None) is not None or found
            parent, _, item_id = path.rpartition("/")
            items = collections.get(parent, [])
            kept = [i for i in items if not (isinstance(i, dict) and str(i.get("id")) == item_id)]
            found = found or len(kept) != len(items)
            if parent in collections:
                collections[parent] = kept
            if found and re.fullmatch(r"rest/societies/\d+/facility/\d+", path):
                drop_bookings(path)
            elif found and re.fullmatch(r"rest/societies/\d+/facility/\d+/booking/\d+", path):
                drop_bookings(path, "id")
            if found and re.fullmatch(r"rest/societies/\d+/polls/\d+", path):
                collections[parent + "/my"] = [i for i in collections.get(parent + "/my", []) if str(i.get("id")) != item_id]
        if not found:
            return self._answer(404, error(404, "Not found: " + path))
        self._answer(200, None)

    def log_message(self, fmt, *args):
        sys.stderr.write("rest-server: " + (fmt % args) + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1])
    load(sys.argv[2] if len(sys.argv) > 2 else __file__.rsplit("/", 1)[0] + "/data.json")
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
