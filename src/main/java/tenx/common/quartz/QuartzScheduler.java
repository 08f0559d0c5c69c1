/*
 * Wraps one lazily created, shared Quartz Scheduler in static methods that schedule queue jobs,
 * change their state and report on them. Most methods call createScheduler first, which builds the
 * scheduler from a decrypted properties file on first use and refuses to return unless the job
 * store is clustered. ScheduleJob stores a queue's JSON text under the "message" job-data key with
 * one cron trigger per expression, and the reporting methods later read that key back. Each
 * "AndShutdown" variant does its work, then shuts down the scheduler and clears the shared field,
 * so the next call builds a new one.
 */
package tenx.common.quartz;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import tenx.common.json.JobJson;
import tenx.common.json.ScheduleInfoJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.crypto.CryptoUtilities;
import tenx.common.utils.logs.Tracer;

public class QuartzScheduler
{

    /**
     * Private so the class is used only through its static members.
     */
    private QuartzScheduler()
    {

    }

    /**
     * Read through ConfigManager.decryptProperties, so its values are decrypted with the crypto
     * properties before the scheduler factory sees them.
     */
    private static final String _propertiesPath = "/tenx/config/quartz.properties";
    /**
     * Shared by every method here; null means no scheduler has been built yet or shutDownScheduler
     * has cleared it. Only ScheduleJob, createScheduler and shutDownScheduler are synchronized.
     */
    private static  Scheduler _scheduler = null;

    /**
     * 
     * @param job  -- the job to schedule
     * @param additionalInfo  -- if everything going fine, this will be stored along with the job
     * @throws Exception
     */
    public synchronized static void ScheduleJob(JobJson job,Map<String,String> additionalInfo) throws Exception{

        String my_name = "ScheduleBasicQueue";

        Snippets.ThrowIfNull(job,"job cannot be null !");
        Tracer t = new Tracer("", "QuartzScheduler");

        // The start date, end date, timezone and cron list all come from this object and apply
        // alike to every trigger built below.
        ScheduleInfoJson scheduleInfo = job.getScheduleInfo();

        Date startDate = scheduleInfo.getStartDate().toDate();
        Date endDate = scheduleInfo.getEndDate().toDate();   
        String timezone = scheduleInfo.getTimezone();

        createScheduler();

        String gId = job.getGroupId();     
        String jId = job.getJobId();     
        // The job is named "job.<uuid>" and placed in the queue's group; a non-UUID id throws
        // here, before anything is deleted.
        String jobName = getJobNameForQueueId(jId);

        JobKey jobKey = new JobKey(jobName,gId);
        // Rescheduling replaces the job. Deleting the old job in Quartz also removes its triggers,
        // so old and new cron triggers never run side by side. The delete happens before the cron
        // list is checked, so an empty list still leaves the old job removed.
        if(_scheduler.checkExists(jobKey)){
            _scheduler.deleteJob(jobKey);
        }

        // The queue's full JSON text goes under "message", which getJobsData, getAllJobDetails and
        // getMisfiredJobsTillNow read back.
        JobDetail jobDetail = JobBuilder.newJob(BasicJob.class)
                .withIdentity(jobName,gId)
                .usingJobData("message", job.asText())                
                .build();
        /*
         *  Add the remaining key-value pairs 
         */
        if(additionalInfo != null){
            // These entries are added after "message", so an additionalInfo key named "message"
            // would replace the job's JSON text; a null map adds nothing.
            Set<String> keys = additionalInfo.keySet();
            for(String key : keys) {
                jobDetail.getJobDataMap().put(key,additionalInfo.get(key));
            }
        }

        List<String> cronExpressions = scheduleInfo.getCronExpressions();
        Snippets.ThrowIfNullOrEmptyCollection(cronExpressions,"This queue json object doesn't appear to have a valid cron expression!");
        for(int index = 0; index < cronExpressions.size(); index++){
            // Each cron expression gets its own trigger. For example, two expressions for id U
            // give "trigger.0.U" and "trigger.1.U", both in the job's group.
            String triggerName = getTriggerNameForQueueId(jId,index); 
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(triggerName,gId)
                    .startAt(startDate)
                    .endAt(endDate)
                    .withSchedule(
                            CronScheduleBuilder.cronSchedule(cronExpressions.get(index))
                            .inTimeZone(TimeZone.getTimeZone(timezone))
                            .withMisfireHandlingInstructionDoNothing()//DoNothing ToRelief or FireAndProceed (this is usually default)
                            )
                    .forJob(jobDetail).build();

            // The first trigger stores the job together with it; later triggers reference the
            // already stored job through forJob. Adding the job again would fail because it
            // already exists.
            if(index ==0){
                _scheduler.scheduleJob(jobDetail,trigger);
            }else if (index >0)
            {
                _scheduler.scheduleJob(trigger);
            }


        }//end for

        t.info(my_name, "SUCCESS! Scheduled job for queue with specific-id="+jId+"!");
    }

    /**
     * Builds or reuses the shared scheduler and starts it; triggers scheduled before this call
     * fire only once the scheduler is started.
     */
    public static void StartScheduler() throws Exception{
        String my_name = "StartScheduler";

        Tracer t = new Tracer("", "QuartzScheduler");
        createScheduler();    
        t.info(my_name, "Starting the scheduler....");
        _scheduler.start();
    }

    /**
     * Returns the scheduler's instance id. The clustering check runs on every call, including when
     * the scheduler already exists.
     */
    public synchronized static String createScheduler() throws Exception{

        if(_scheduler == null){

            Properties properties = ConfigManager.decryptProperties(_propertiesPath,true,CryptoUtilities.getCryptoProperties());

            String schedulerName = properties.getProperty("org.quartz.scheduler.instanceName");      

            StdSchedulerFactory scheduleFactory = new StdSchedulerFactory(properties);                  
            // StdSchedulerFactory looks up an already registered scheduler by name and returns
            // null when none exists. The no-argument call below then creates it from the
            // properties.
            _scheduler = scheduleFactory.getScheduler(schedulerName);

            if(_scheduler == null){                
                _scheduler = scheduleFactory.getScheduler();
            }
        }

        verifyConnection(_scheduler);
        return _scheduler.getSchedulerInstanceId();
    }
    
    /**
     * Setting the field to null after shutdown lets the next createScheduler build a fresh
     * instance instead of reusing a stopped one.
     */
    public synchronized static void shutDownScheduler() throws SchedulerException   {
        if(_scheduler != null){
            _scheduler.shutdown();
            _scheduler = null;
        }
    }

    /**
     * A scheduler error on one job is logged and the loop goes on with the next name; a missing
     * job is only logged. An error from createScheduler still propagates.
     */
    public static void deleteJobs(String[] jobs, String group) throws Exception

    {
        String my_name = "deleteJobs";

        Tracer t = new Tracer("", "QuartzScheduler");

        createScheduler();
        for (String j : jobs) {
            JobKey currentJobKey = new JobKey(j,group);
            try {           

                if(_scheduler.checkExists(currentJobKey)){
                    _scheduler.deleteJob(currentJobKey);
                    t.info(my_name, "job : "+j+" deleted");
                }else{
                    t.info(my_name, "job : "+j+" not found!!");
                }
            } catch (SchedulerException e) {
                t.error(my_name, "Error :Job Id : "+ j +"  Error Message: "+e.getMessage());
            }                                                             
        }
    }

    public static void deleteJobsAndShutdown(String[] jobs, String group) throws Exception

    {
        deleteJobs(jobs,group);
        shutDownScheduler();
    }

    /**
     * Works on the job names currently present in the group, taken as a snapshot before any
     * deletion.
     */
    public static void deleteJobs(String group) throws Exception

    {
        String[] jobs = getJobs(group);

        deleteJobs(jobs, group);             
    }

    public static void deleteJobsAndShutdown(String group) throws Exception

    {
        String[] jobs = getJobs(group);

        deleteJobsAndShutdown(jobs, group);             
    }

    /**
     * Like deleteJobs, each job is handled independently: missing jobs and scheduler errors are
     * logged, not thrown.
     */
    public static void resumeJobs(String[] jobs, String group) throws Exception

    {
        String my_name = "resumeJobs";
        Tracer t = new Tracer("", "QuartzScheduler");

        createScheduler();

        for (String j : jobs) {
            JobKey currentJobKey  = new JobKey(j,group);
            try {


                if(_scheduler.checkExists(currentJobKey)){
                    _scheduler.resumeJob(currentJobKey);   
                    t.info(my_name, "job : "+j+" resumed");

                }else{
                    t.info(my_name, "job : "+j+" not found");
                }
            } catch (SchedulerException e) {
                t.error(my_name, "Error :Job Id : "+ j +"  Error Message: "+e.getMessage());
            }  
        }                              
    }

    public static void resumeJobsAndShutdown(String[] jobs, String group) throws Exception

    {
        resumeJobs(jobs,group);
        shutDownScheduler();
    }

    public static void resumeJobs(String group) throws Exception

    {
        String[] jobs = getJobs(group);

        resumeJobs(jobs, group);
    }   

    /**
     * Same as resumeJobs(group) followed by a shutdown of the shared scheduler.
     */
    public static void resumeJobsAndShutdown(String group) throws Exception

    {
        String[] jobs = getJobs(group);

        resumeJobs(jobs, group);
        shutDownScheduler();
    }   

    /**
     * Resumes every paused trigger group in the scheduler, not just the jobs scheduled through
     * this class.
     */
    public static void resumeAllJobs() throws Exception

    {
        createScheduler();

        _scheduler.resumeAll();

    }

    public static void resumeAllJobsAndShutdown() throws Exception

    {
        resumeAllJobs();
        shutDownScheduler();
    }

    /**
     * Per-job errors are caught and logged at info level, so a failed pause does not stop the
     * remaining names from being paused.
     */
    public static void pauseJobs(String[] jobs, String group) throws Exception

    {        
        String my_name = "pauseJobs";
        createScheduler();

        Tracer t = new Tracer("", "QuartzScheduler");


        for (String j : jobs) {
            JobKey currentJobKey = new JobKey(j,group);
            try {

                if(_scheduler.checkExists(currentJobKey)){
                    _scheduler.pauseJob(currentJobKey);  
                    t.info(my_name, "job : "+j+" paused");

                }else{
                    t.info(my_name, "job : "+j+" not found");
                }

            } catch (SchedulerException e) {

                t.info(my_name, "Error :Job Id : "+ j +"  Error Message: "+e.getMessage());

            }            
        }             
    }

    public static void pauseJobsAndshutdown(String[] jobs, String group) throws Exception

    {                
        pauseJobs(jobs,group);
        shutDownScheduler();


    }


    public static void pauseJobs(String group) throws Exception

    {                
        String[] jobs = getJobs(group);
        pauseJobs(jobs,group);

    }

    public static void pauseJobsAndShutdown(String group) throws Exception

    {                
        pauseJobs(group);
        shutDownScheduler();
    }


    /**
     * Pauses all trigger groups at once; resumeAllJobs undoes it.
     */
    public static void pauseAllJobs() throws Exception

    {        
        createScheduler();
        _scheduler.pauseAll();

    }

    public static void pauseAllJobsAndShutdown() throws Exception

    {        
        pauseAllJobs();
        shutDownScheduler();
    }

    /**
     * Copies the names into a new list and returns an empty list when the scheduler gives back
     * null.
     */
    public static List<String> getJobGroups()throws Exception

    {
        List<String> jobGroups = new ArrayList<String>();
        createScheduler();

        List<String> jobGroupNames = _scheduler.getJobGroupNames();

        if (jobGroupNames != null) {

            jobGroups.addAll(jobGroupNames);


        }

        return jobGroups;

    }

    public static List<String> getJobGroupsAndShutdown()throws Exception

    {
        List<String> jobGroups = getJobGroups();		
        shutDownScheduler();
        return jobGroups;

    }

    /**
     * The list covers only jobs running at this moment, as reported by this scheduler.
     */
    public static List<JobExecutionContext> getCurrentlyExecutingJobs() throws Exception

    {
        createScheduler();
        List<JobExecutionContext> executionDetailsOfJobs = _scheduler.getCurrentlyExecutingJobs();



        return executionDetailsOfJobs;



    }

    public static List<JobExecutionContext> getCurrentlyExecutingJobsAndShutdown() throws Exception

    {
        List<JobExecutionContext> executionDetailsOfJobs = getCurrentlyExecutingJobs();            
        shutDownScheduler();
        return executionDetailsOfJobs;
    }

    /**
     * Returns whatever the scheduler reports for that key; no existence check is made here.
     */
    public static JobDetail getJobDetails(String job, String group) throws Exception

    {

        createScheduler();

        JobDetail jobDetails = _scheduler.getJobDetail(new JobKey(job,group));            


        return jobDetails;



    }

    public static JobDetail getJobDetailsAndShutdown(String job, String group) throws Exception

    {

        JobDetail jobDetails = getJobDetails(job,group);

        shutDownScheduler();

        return jobDetails;

    }
    /**
     * Returns the names of all job keys whose group equals the given one; an unknown group gives
     * an empty array.
     */
    private static String[] getJobs(String group) throws Exception

    {
        createScheduler();

        GroupMatcher<JobKey> groupMatcher = GroupMatcher.groupEquals(group);

        List<String> jobs = new ArrayList<String>();

        for (JobKey jobKey : _scheduler.getJobKeys(groupMatcher)) {

            jobs.add(jobKey.getName());

        }                   

        String[] jobArray = new String[jobs.size()];

        for (int i = 0; i < jobs.size(); i++) {

            jobArray[i] = jobs.get(i);

        }                

        return jobArray;
    }

    public static void runJobs(String group) throws Exception

    {
        String[] jobs = getJobs(group);

        runJobs(jobs,group);


    }

    public static void runJobsAndShutdown(String group) throws Exception

    {
        String[] jobs = getJobs(group);

        runJobsAndShutdown(jobs,group);  

    }

    /**
     * A null or empty array only logs a debug line. Unlike pause, resume and delete, an exception
     * from runJob is not caught, so the first failure stops the remaining jobs.
     */
    public static void runJobs(String[] jobs, String group) throws Exception

    {
        String my_name = "runJobs";      

        Tracer t = new Tracer("", "QuartzScheduler");

        if (jobs != null && jobs.length > 0) {

            for (String j : jobs) {            
                runJob(j,group);
                t.debug(my_name, "Job :" + j + " fired!!");
            }

        } else {

            t.debug(my_name, "No jobs found!!!");

        }


    }

    public static void runJobsAndShutdown(String[] jobs, String group) throws Exception

    {  
        runJobs(jobs, group);
        shutDownScheduler();

    }

    public static void runJob(String jobName, String jobGroup) throws Exception

    {
        createScheduler();        
        JobKey jk = new JobKey(jobName,jobGroup);
        // Fires the job once, right away, independent of its cron triggers and their start and end
        // dates.
        _scheduler.triggerJob(jk);

    }

    public static void runJobAndshutdown(String jobName,String jobGroup) throws Exception

    {
        runJob(jobName,jobGroup);
        shutDownScheduler();
    }

    /**
     * Trigger names are unique only within a group, so each trigger group is searched and the
     * first match is returned; null means no group holds that name.
     */
    public static Trigger getTrigger(String triggerName) throws Exception

    {
        createScheduler();
        Trigger trigger = null;
        // the scheduling method puts a trigger in its job's group
        for(String group: _scheduler.getTriggerGroupNames()) {
            trigger = _scheduler.getTrigger(new TriggerKey(triggerName, group));
            if(trigger != null)
                break;
        }

        return trigger;


    }

    public static Trigger getTriggerAndShutdown(String triggerName) throws Exception

    {
        Trigger trigger = getTrigger(triggerName);
        shutDownScheduler();

        return trigger;

    }  


    public static List<QuartzJob> getMisfiredJobsTillNowAndShutdown() throws Exception{

        List<QuartzJob> jobs = getMisfiredJobsTillNow();
        shutDownScheduler();
        return jobs;

    }

    /**
     * Builds one QuartzJob for each trigger that has at least one fire time before now. Each entry
     * carries the job's "message" text, its previous fire time and how many fire times were passed
     * over.
     */
    public static List<QuartzJob> getMisfiredJobsTillNow() throws Exception{

        String appName = "QuartzScheduler";
        createScheduler();

        List<QuartzJob> jobs = new ArrayList<QuartzJob>();


        // Taken once, so every trigger is compared against the same instant.
        DateTime now = DateTime.now();

        for(String group: _scheduler.getJobGroupNames()) {

            // enumerate each job in group
            GroupMatcher<JobKey> groupMatcher = GroupMatcher.groupEquals(group); 

            for(JobKey jobKey : _scheduler.getJobKeys(groupMatcher)) {

                // get job's data content
                JobDetail jobDetail = _scheduler.getJobDetail(jobKey);

                String data = jobDetail.getJobDataMap().getString("message");

                List<? extends Trigger> triggers = _scheduler.getTriggersOfJob(jobKey);

                for(Trigger t: triggers){            

                    Date nextFireDate = t.getNextFireTime();

                    // Joda treats a null instant as the current time, so a trigger with no next
                    // fire time yields a value not before `now`, and the count stays zero.
                    DateTime nextFireTime = new DateTime(nextFireDate);
                    //Since the job didn't mis-fire, but rather it was just not yet run... then 
                    // the last firing of that job/trigger will actually be correct :
                    DateTime lastFireTime = t.getPreviousFireTime() == null ? null : new DateTime(t.getPreviousFireTime()); 

                    // count the fire times that lie in the past
                    int misFiredCount = 0;
                    // Steps through the cron schedule until it reaches a time that is not in the
                    // past. For example, with an hourly cron, a next fire time of 10:00 and now at
                    // 12:30, it visits 10:00, 11:00 and 12:00, leaves at 13:00, and the count is
                    // 3.
                    while(nextFireTime.isBefore(now)){

                        // A null result from getFireTimeAfter becomes the current time under Joda,
                        // which ends the loop.
                        nextFireDate = t.getFireTimeAfter(nextFireTime.toDate());
                        nextFireTime = new DateTime(nextFireDate);
                        ++misFiredCount;
                    }

                    if(misFiredCount > 0){

                        QuartzJob job = new QuartzJob(data,appName);

                        job.setLastFiredDate(lastFireTime)
                        .setMisfiredCount(misFiredCount);

                        jobs.add(job);

                    }


                } //end for triggers                
            }//end for each job
        }
        return jobs;
    }


    public static List<QuartzJob>  getAllJobDetailsAndShutdown() throws Exception{

        List<QuartzJob> jobs = getAllJobDetails();
        shutDownScheduler();
        return jobs;

    }

    /**
     * Produces one QuartzJob per trigger, not per job: a job with three triggers appears three
     * times, and a job with no triggers does not appear at all.
     */
    public static List<QuartzJob>  getAllJobDetails() throws Exception{

        String appName = "QuartzScheduler";

        createScheduler();

        List<QuartzJob> jobs = new ArrayList<QuartzJob>();

        for(String group: _scheduler.getJobGroupNames()) {

            // enumerate each job in group
            GroupMatcher<JobKey> groupMatcher = GroupMatcher.groupEquals(group); 

            for(JobKey jobKey : _scheduler.getJobKeys(groupMatcher)) {

                // get job's data content
                JobDetail jobDetail = _scheduler.getJobDetail(jobKey);
                String data = jobDetail.getJobDataMap().getString("message");   



                List<? extends Trigger> triggers = _scheduler.getTriggersOfJob(jobKey);
                for(Trigger t: triggers){            

                    //Status of the trigger:
                    Trigger.TriggerState state = _scheduler.getTriggerState(t.getKey());
                    // Previous and next fire times stay null when Quartz has none, for example
                    // before the first firing or after the end date.
                    DateTime lastFireTime = t.getPreviousFireTime() == null ? null : new DateTime(t.getPreviousFireTime());
                    DateTime nextFireTime = t.getNextFireTime() == null ? null : new DateTime(t.getNextFireTime());


                    QuartzJob job = new QuartzJob(data,appName);                  
                    job.setTriggerState(state.toString())
                    .setLastFiredDate(lastFireTime)
                    .setNextFiredDate(nextFireTime);

                    jobs.add(job);


                } //end for triggers  

            }//end for each job 
        } // end for each group

        return jobs;
    }

    public static List<QuartzJob>  getAllJobDetailsAndShutdown(String group) throws Exception{

        List<QuartzJob> jobs = getAllJobDetails(group);
        shutDownScheduler();
        return jobs;

    }

    /**
     * Same per-trigger listing as getAllJobDetails(), limited to the jobs in one group.
     */
    public static List<QuartzJob>  getAllJobDetails(String group) throws Exception{

        String appName = "QuartzScheduler";

        createScheduler();

        List<QuartzJob> jobs = new ArrayList<QuartzJob>();

        // enumerate each job in group
        GroupMatcher<JobKey> groupMatcher = GroupMatcher.groupEquals(group);

        for(JobKey jobKey : _scheduler.getJobKeys(groupMatcher)) {

            // get job's data content
            JobDetail jobDetail = _scheduler.getJobDetail(jobKey);
            String data = jobDetail.getJobDataMap().getString("message");   

            List<? extends Trigger> triggers = _scheduler.getTriggersOfJob(jobKey);
            for(Trigger t: triggers){            

                //Status of the trigger:
                Trigger.TriggerState state = _scheduler.getTriggerState(t.getKey());
                DateTime lastFireTime = t.getPreviousFireTime() == null ? null : new DateTime(t.getPreviousFireTime());
                DateTime nextFireTime = t.getNextFireTime() == null ? null : new DateTime(t.getNextFireTime());                         

                QuartzJob job = new QuartzJob(data,appName);                  
                job.setTriggerState(state.toString())
                .setLastFiredDate(lastFireTime)
                .setNextFiredDate(nextFireTime);

                jobs.add(job);


            } //end for triggers  

        }//end for each job            

        return jobs;
    }




    public static Map <String,String> getJobsDataAndShutdown() throws Exception{

        Map <String,String> jobAndJobRelatedData = getJobsData();
        shutDownScheduler();

        return jobAndJobRelatedData;

    }

    /**
     * Maps each job name to its "message" text. Keys are job names without their group, so jobs
     * with the same name in two groups keep only the entry read last.
     */
    public static Map <String,String> getJobsData() throws Exception

    {   

        createScheduler(); 

        Map <String,String> jobAndJobRelatedData = new HashMap<String,String>();        

        for(String group: _scheduler.getJobGroupNames()) {

            // enumerate each job in group
            GroupMatcher<JobKey> groupMatcher = GroupMatcher.groupEquals(group); 

            for(JobKey jobKey : _scheduler.getJobKeys(groupMatcher)) {

                JobDetail jobDetail = _scheduler.getJobDetail(jobKey);

                String value = jobDetail.getJobDataMap().getString("message");


                jobAndJobRelatedData.put(jobKey.getName(),value); 

            }             

        }

        return jobAndJobRelatedData;


    }



    /**
     * Returns the scheduler only when it exists and its job store is clustered; otherwise it
     * throws, so createScheduler and every method built on it fail on a non-clustered setup.
     */
    private static Scheduler verifyConnection(Scheduler sch) throws Exception

    {

        if (sch!=null && sch.getMetaData().isJobStoreClustered()) {

            return sch;
        }

        throw new Exception("Quartz is not running in cluster mode!!");

    }


    /**
     * Validates that the id is a UUID and gives the job name used by ScheduleJob, e.g.
     * "job.<uuid>".
     */
    public static String getJobNameForQueueId(String uuid){
        Snippets.ThrowIfNotUuid(uuid);
        return "job."+uuid;
    }

    public static String getTriggerNameForQueueId(String uuid,int index){
        Snippets.ThrowIfNotUuid(uuid);
        String prefix = "trigger.";
        // A non-negative index is inserted after the prefix; a negative index gives just
        // "trigger.<uuid>". For example, index 2 gives "trigger.2.<uuid>".
        if(index >=0){
            prefix+= index + ".";
        }
        return  prefix +uuid;
    }




}
