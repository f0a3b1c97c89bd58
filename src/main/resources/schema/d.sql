CREATE TABLE IF NOT EXISTS t_hsas_caldetail (fid BIGINT PRIMARY KEY, frecordid BIGINT, fcalpersonid BIGINT,
  fcalstatus VARCHAR(10), ffailtype VARCHAR(50), ffailmsg VARCHAR(500), ferrorelement VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_hsas_calmessage (fid BIGINT PRIMARY KEY, frecordid BIGINT, fcalpersonid BIGINT,
  fformulaid BIGINT, fmessage VARCHAR(500));
